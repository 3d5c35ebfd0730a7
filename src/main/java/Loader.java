/*
 * Alternates between the title screen and the game canvas on one thread. Each pass calls the
 * current screen's runLoop, then checks whether the title screen has asked for a level or the
 * level has finished, and swaps the displayed screen to match. Setting running to false ends the
 * loop after the current pass.
 */
import javax.microedition.lcdui.Display;

/**
 * 游戏主循环。
 * <p>
 * 在自己的线程中不断调用当前画面（MainScreen 或游戏画面）的 runLoop，
 * 并负责两个画面之间的切换，直到 MIDlet 结束。
 */
public class Loader implements Runnable {
    private GameMIDlet midlet;
    private GameScreen current; // 当前运行的画面
    public boolean running = true;

    public Loader(GameMIDlet midlet) {
        this.midlet = midlet;
        current = midlet.mainScreen;
    }

    public void run() {
        MainScreen main = midlet.mainScreen;
        IsometricGameCanvas game = midlet.gameCanvas;
        Display display = Display.getDisplay(midlet);
        while (running) {
            current.runLoop();
            // This is refreshed on every pass, so the title screen's continue option follows
            // whether a game is still running.
            GameScreen.setShowContinue(game.isRunning());

            // 主画面选择了新游戏或继续游戏
            if (midlet.mapMode != 0 && main.isFinished()) {
                boolean newGame = midlet.mapMode == GameScreen.MODE_NEW_GAME;
                // The mode is cleared before switching so this branch fires once per request. Only
                // MODE_NEW_GAME starts a fresh game; any other nonzero mode reactivates the
                // existing one.
                midlet.mapMode = 0;
                main.stop();
                current = game;
                display.setCurrent(game);
                if (newGame) {
                    game.start();
                } else {
                    game.reactivate();
                }
            }
            // 游戏结束或从模式菜单返回
            else if (current == game && game.isFinished()) {
                game.stop();
                current = main;
                display.setCurrent(main);
                main.start();
                // The score is read after the game has stopped and the title screen has restarted.
                // Only table 0 is checked, and the name prompt opens on the title screen.
                int score = game.getScore();
                if (midlet.scoreTable.isQualified(0, score)) {
                    main.showNameInput(0, score);
                }
            }
        }
    }
}
