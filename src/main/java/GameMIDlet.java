/*
 * Builds the main screen and the isometric game canvas when the app starts, links both back to
 * this MIDlet, and gives both menus one shared Loader, which then runs on its own thread. The main
 * screen handles commands from both screens, receives the canvas as its formatter, and owns the
 * score table. Interface and game text are looked up by index in two fixed arrays. Pausing and
 * destroying the app both put the canvas into its idle state, and destroying also clears the
 * loader's running flag.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * 教父传奇的 MIDlet：建立主画面与游戏画面，并启动游戏主循环。
 */
public class GameMIDlet extends MIDlet {

    public MainScreen mainScreen;
    public IsometricGameCanvas gameCanvas;
    public ScoreTable scoreTable;
    /**
     * Holds 0 until setMapMode is first called, after which it holds one of the two GameScreen
     * mode constants.
     */
    public byte mapMode = 0; // 主画面要求的模式：新游戏或继续
    private Loader loader;

    /** 界面文字 */
    private static final String[] texts = {
        "继续游戏", "帮助", "排行榜", "退出", "保存", "返回", "", "请输入姓名", "姓名", "",
        "新游戏", "关于", "", "", "", "", "", "", "菜单", "选项"
    };

    /** 游戏中的文字：关卡介绍、过关与出口信息、菜单、关卡名和称号（wrapText 只在空格处断行） */
    private static final String[] labels = {
        // 0-1 第一关
        "1945年， 纽约。 你叫维托， 刚从西西里来到这座城市。 街头的小混混 在码头一带收保护费。 用2、4、6、8 和1、3、7、9走动， 按5出手， 按%WK换架势， 按住%MK看地图。 打倒三个小混混， 让他们知道谁说了算。",
        "小混混们跑光了。 码头的人开始叫你的名字。",
        // 2-3 第二关
        "塔塔利亚家族的打手 占了意大利区的酒吧。 打倒他们， 再收拾掉门口那辆装甲车。",
        "酒吧回到了你的手里， 老板送来了一瓶好酒。",
        // 4-5 第三关
        "警察在小意大利区搜查。 打倒巡街的打手， 找到安全的出口。 小心， 别走进警察守着的 那条巷子。",
        "你甩掉了警察， 带着兄弟们回到了据点。",
        // 6-7 第四关
        "对手在公园里种满了毒花， 那是他们藏货的地方。 把毒花全部铲除。",
        "公园里的毒花都没了， 对手的生意断了一条。",
        // 8 任务失败
        "任务失败。 你倒在了街头， 家族需要你重新振作。",
        // 9-10 第五关
        "五大家族的谈判破裂了。 巴西尼家族的装甲车 开进了你的街区， 把它们全部击毁。",
        "装甲车成了一堆废铁， 巴西尼家族 退回了布鲁克林。",
        // 11-12 第六关
        "叛徒在墓地里约见对手。 打倒他的保镖， 不要让任何人逃走。",
        "叛徒和他的保镖都倒下了。 家族里再没有人敢出卖你。",
        // 13-14 第七关
        "最后的清算。 打倒五大家族 派来的所有杀手， 成为纽约真正的教父。",
        "所有的对手都倒下了。",
        // 15 计分模式
        "计分模式： 小混混会不断回来， 打倒得越多， 得分越高。 撑到最后一口气吧。",
        "", "",
        // 18 第三关的陷阱出口
        "这条巷子被警察堵住了， 你被带回了警局。",
        "", "", "", "", "", "", "", "", "", "", "", "",
        // 31 结局
        "从码头的小混混 到五大家族之首， 你用了整整十年。 纽约的夜晚 从此由你说了算。 人们不再叫你维托， 他们叫你教父。 全剧终。",
        "", "", "", "", "", "", "", "",
        // 40-43 菜单
        "故事模式", "计分模式", "选择关卡", "游戏模式",
        "",
        // 45-51 关卡名
        "码头风云", "酒吧之争", "警察来了", "毒花公园", "五大家族", "墓地叛徒", "最后清算",
        // 52-59 称号，按三星关卡数
        "新来的", "跑腿", "打手", "头目", "军师", "副首领", "首领", "教父",
        // 60 载入提示
        "正在载入， 请稍候。 文字中按8或5翻页， 按2返回。",
        // 61 计分模式的得分
        "分"
    };

    /**
     * A plain array lookup with no range check, so an index outside 0 to 61 throws
     * ArrayIndexOutOfBoundsException, and unused slots return empty strings.
     */
    public static String getLabel(int index) {
        return labels[index];
    }

    public String getText(int index) {
        return texts[index];
    }

    public void startApp() {
        // startApp runs again when the app resumes after pauseApp, and a non-null loader means
        // setup already ran, so the screens are not rebuilt and no second loader thread is
        // started.
        if (loader != null) {
            return;
        }
        try {
            mainScreen = new MainScreen();
            gameCanvas = new IsometricGameCanvas();
            mainScreen.setMidlet(this);
            gameCanvas.setMidlet(this);
            mainScreen.setHelpText("按任意键打开菜单，选择新游戏，再选择故事模式或计分模式。\n"
                    + "2、4、6、8：上、左、右、下走动\n1、3、7、9：斜向走动\n5：出手，确认\n0：换架势\n#：按住看地图\n左软键：菜单\n"
                    + "打倒关卡要求的对手即可过关，捡起红心可以恢复体力。得分够高的关卡得到三星。");
            loader = new Loader(this);
            mainScreen.initMenu(loader);
            gameCanvas.initMenu(loader);
            mainScreen.setCommandListener(mainScreen);
            // The game canvas reports its commands to the main screen, so the main screen is the
            // one listener for both screens.
            gameCanvas.setCommandListener(mainScreen);
            mainScreen.setFormatter(gameCanvas);
            scoreTable = new ScoreTable("Ranking", "无名", 0, 1, 5, true);
            mainScreen.setScoreTable(scoreTable);
            Display.getDisplay(this).setCurrent(mainScreen);
            mainScreen.start();
            // Starts last, after both menus hold the loader and the main screen is already shown.
            new Thread(loader).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 主画面在报告结束之前调用，记下接下来是新游戏还是继续游戏 */
    public void setMapMode(boolean newGame) {
        mapMode = newGame ? GameScreen.MODE_NEW_GAME : GameScreen.MODE_CONTINUE;
    }

    public void requestExit() {
        // Called directly because notifyDestroyed does not make the platform call destroyApp, so
        // the canvas would otherwise never go idle and the loader flag would never be cleared.
        destroyApp(true);
        notifyDestroyed();
    }

    public void pauseApp() {
        gameCanvas.onIdle();
    }

    public void destroyApp(boolean unconditional) {
        gameCanvas.onIdle();
        loader.running = false;
    }
}
