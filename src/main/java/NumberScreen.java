public class NumberScreen extends GameScreen {

    /**
    * 构造一个数字画面。
    */
    public NumberScreen() {
    }

    /**
     * 整数变化时的回调，供子类重写。
     *
     * @param newValue 新的整数值
     */
    public void onIntChanged(int newValue) {
    }

    /**
     * 取得此整数的绘制文本。
     *
     * @param value 要显示的值
     * @return 是要绘制的文本
     */
    public String formatNumber(int value) {
        return "" + value;
    }

    public void hideNotify() {
        // The static flag asks for the menu only when hidden mid-run, and otherwise clears any
        // pending menu request.
        menuRequested = super.running && !isPaused();
        super.hideNotify();
    }
}
