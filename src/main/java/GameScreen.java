/*
 * Provides a Canvas base for game screens. It runs a frame-timed update loop and routes keys,
 * touches and commands to hooks that subclasses override. runLoop must be called repeatedly from
 * outside and does one pass each call: it measures the elapsed time, smooths it through a
 * five-slot buffer, calls onUpdate, repaints when this canvas is current, then acts on the static
 * pauseRequested and menuRequested flags. Commands are not added to the canvas itself but kept in
 * a Vector sorted by priority, which showMenu turns into an implicit List. A pick there is
 * forwarded to the listener given to setCommandListener. setMidlet and initMenu must run before
 * the menu or the loop is used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * 游戏画面基本类。
 * <p>
 * 此类提供一套框架，用于管理游戏画面的构建，一般情况下，只需要重写 drawContent 和  onUpdate 接口即可简单构建一个游戏画面。
 * 此类提供了触屏的功能，它将触屏转换为的游戏按键。
 */
public class GameScreen extends Canvas
    implements CommandListener{

    /**
     * Starts true, so runLoop skips updates until start or reactivate clears it.
     */
    private boolean paused = true; // 是否处于暂停状态

    public byte mode;

    public Image titleImage;

    /**
     * Gates paint: drawContent is called only while this is true.
     */
    public boolean running = false; // 是否处于运行当中
    /**
     * Static, so a request raised by any screen is taken by whichever screen's runLoop runs next;
     * runLoop consumes and clears it there.
     */
    public static boolean pauseRequested = false;
    public static boolean menuRequested = false;

    /**
     * Five slots; each one collects the deltas of the five updates after it is read (see
     * updateTiming).
     */
    private int[] frameTimes; // 运行缓存
    private int averageTime; // 平均每帧的毫秒数
    private int frameIndex; // 当前帧时间缓冲的位置
    private int defaultStep; // 默认每帧的毫秒数
    /**
     * Upper clamp in milliseconds on one frame's delta, so a long stall counts as only 500 ms.
     */
    private int maxStep; // 最大的帧差
    private int totalTime; // 总共逝去的时间
    private int frameCounter = 0;

    /** 游戏菜单的命令 */
    public static Command cmdNewGame;
    public static Command cmdContinue;
    public static Command cmdHelp;
    public static Command cmdExit;

    public static Command cmdBack;

    public static Command cmdAbout;
    public static Command cmdRanking;
    public static Command cmdSave;
    public static Command cmdMenu;

    /**
     * Indexed by the MODE_ constants; mode is always reset to the value at MODE_NEW_GAME.
     */
    public static byte[] flagValues = new byte[]{1, 1, 1};

    public static final byte MODE_BEGIN = 0;
    public static final byte MODE_NEW_GAME = MODE_BEGIN + 1;
    public static final byte MODE_CONTINUE = MODE_BEGIN + 2;

    public static boolean showContinue = false;

    public List menuList;
    public Vector commands;

    public Command cmdReturn = null;
    public Command cmdPlaceholder = new Command("" , Command.BACK , 1);
    public Command cmdOptions;

    // 缓存命令本身的监听器
    private CommandListener parentListener;

    public static Image keypadImage = null;

    /**
     * Of the shown code, only MainScreen.drawSplash reads this, and it skips drawing when the
     * value is 100.
     */
    public int state = -2;

    public GameMIDlet midlet;

    /**
     * 构造一个新的游戏画面。
     */
    public GameScreen() {
            // With these defaults averageTime is 20 ms before any frame has been measured.
            frameTimes = new int[5];
            averageTime = 20;
            maxStep = 500;
            defaultStep = 20;
            // A load failure is swallowed; titleImage then stays null and MainScreen.drawSplash
            // draws nothing.
            try {
                if(titleImage == null) {
                    titleImage = Image.createImage("/titlescreen.png");
                }
            } catch (Exception e) {
            }
    }
    
    public void setMidlet(GameMIDlet midlet)
    {
        this.midlet=midlet;
    }

    /**
     * Calls Canvas's own removeCommand and addCommand, bypassing the overrides below, so cmdMenu
     * is the command that actually appears on the canvas. cmdMenu is built in initMenu, so that
     * must run first.
     */
    public void resetMenuCommand() {
        super.removeCommand(cmdMenu);
        super.addCommand(cmdMenu);

    }
    
    /**
     * Needs midlet to be set, since every label comes from midlet.getText. The Command objects are
     * static and built only on the first call, so all screens share the same instances; the Vector
     * and the List belong to each screen.
     */
    public void initMenu(Object obj) throws Exception {
        // 游戏菜单
        cmdOptions = new Command(midlet.getText(19), Command.OK, 1);
        menuList = new List("教父传奇", List.IMPLICIT);
        menuList.removeCommand(cmdOptions);
        menuList.addCommand(cmdOptions);
        // List selections come back to this screen's commandAction, which forwards them.
        menuList.setCommandListener(this);
        commands = new Vector();

        if(cmdNewGame == null) {
            mode = flagValues[MODE_NEW_GAME];
            
            cmdSave = new Command(midlet.getText(4), Command.OK, 1);
            cmdBack = new Command(midlet.getText(5), Command.BACK, 2);
            cmdContinue = new Command(midlet.getText(0), Command.SCREEN, 1);
            cmdNewGame = new Command(midlet.getText(10), Command.SCREEN, 2);
            cmdRanking = new Command(midlet.getText(2), Command.SCREEN, 5);
            cmdHelp = new Command(midlet.getText(1), Command.SCREEN, 6);
            cmdAbout = new Command(midlet.getText(11), Command.SCREEN, 7);
            cmdExit = new Command(midlet.getText(3), Command.EXIT, 8);
            cmdMenu = new Command(midlet.getText(18), Command.BACK, 1);
        }
        
        // Insertion order does not matter, because addCommand sorts by priority. The menu reads
        // Continue (1, when shown), New Game (2), Ranking (5), Help (6), About (7), Exit (8).
        addCommand(cmdNewGame);
        addCommand(cmdHelp);
        addCommand(cmdRanking);

        if (cmdAbout != null) {
            addCommand(cmdAbout);
        }
        
        addCommand(cmdExit);
    }
    
    /**
     * 绘制游戏内容到指定的画布。
     * <p>
     * 此函数应该由子类继承并实现。
     * @param g 画布
     */
    public void drawContent(Graphics g) {
    }

    /**
     * 按键按下事件。
     * 
     * <p>
     * 此函数应该由子类继承并实现。
     * 
     * @param keyCode 引发事件的按键值
     * @param mapping  游戏动作值。
     */
    public void onGameKeyPressed(int keyCode, int mapping) {
    }
    
    /**
     * 按键释放事件。
     * 
     * <p>
     * 此函数应该由子类继承并实现。
     * 
     * @param keyCode 引发事件的按键值
     * @param mapping  游戏动作值。
     */
    public void onGameKeyReleased(int keyCode, int mapping) {
    }

    /**
     * 持续按键事件。
     * 
     * <p>
     * 此函数应该由子类继承并实现。
     * 
     * @param keyCode 引发事件的按键值
     * @param mapping  游戏动作值。
     */
    public void onGameKeyRepeated(int keyCode, int mapping) {
    }

    /**
     * 启动此游戏画面。
     * 
     * <p>
     * 将设置为运行状态并重置计时，接着可以更新和绘制。
     * 
     * @see #running
     * @see #paused
     */
    public void start() {
        // Rebuilds the Continue entry before running, so the menu reflects showContinue.
        updateContinueCommand();
        running = true;
        paused = false;
        // resetTiming leaves lastTime alone. It is set just below so that the first measured delta
        // runs to the next runLoop pass, not from an earlier run.
        resetTiming();
        lastTime = System.currentTimeMillis(); // 记下循环基准时间
    }

    private void resetTiming() {
        totalTime = 0;
        frameIndex = 0;
        // A fresh array drops the slot values left by an earlier run.
        frameTimes = new int[frameTimes.length]; // 不带上次运行的帧时间
        // Slot j gets defaultStep once for each i >= j. With 5 slots and 20 ms the slots hold 100,
        // 80, 60, 40 and 20, the partial sums a steady 20 ms run would have.
        for(int i = frameTimes.length - 1; i >= 0; i--) {
            for(int j = i; j >= 0; j--) {
                frameTimes[j] += defaultStep;
            }
        }

        averageTime = defaultStep;
    }

    /**
     * Adds the clamped delta to every slot, then reads and zeroes the slot at frameIndex and
     * advances the index. A zeroed slot collects the next five deltas before it is read again, so
     * the result settles at the mean of the last five frames. First call after a reset with delta
     * 30: slot 0 becomes 130 and averageTime becomes 26.
     */
    private void updateTiming(int delta) {
        if(delta > maxStep)
            delta = maxStep;

        totalTime += delta;
        for(int i = 0; i < frameTimes.length; i++) {
            frameTimes[i] += delta;
        }
        // Integer division truncates, so 134 / 5 gives 26.
        int res = frameTimes[frameIndex] / frameTimes.length;
        frameTimes[frameIndex] = 0;
        frameIndex = (frameIndex + 1) % frameTimes.length;
        averageTime = res;
    }

    /**
     * 暂停此游戏画面。
     * 
     * @see #paused
     */
    public void pause() {
        if (!paused) {
            paused = true;
        }
    }
    
    /**
     * 重激活此游戏画面，从暂停中开始。
     *
     * @see #running
     * @see #paused
     */
    public void reactivate() {
        // Unlike start, this keeps totalTime and the frame buffer, so timing continues from where
        // the pause began. Only lastTime is reset, so the paused interval is not counted as one
        // frame.
        paused = false;
        running = true;
        updateContinueCommand();
        lastTime = System.currentTimeMillis(); // 记下循环基准时间
    }
    
    /**
     * 停止此游戏画面。
     * 
     * @see #running
     * @see #paused
     */
    public void stop() {
        // runLoop checks only paused, not running, so onUpdate keeps being called after stop; only
        // paint checks running.
        running = false;
        paused = false;
    }

    /**
     * 空闲时的回调，供子类重写。
     */
    public void onIdle() {
    }
    
    /**
     * 告知程序更新内部变量。
     * <p>
     * 此函数在 runLoop 中未暂停时调用。
     * 
     * @param averageTime 平均每帧的毫秒数
     * @param totalTime 总共逝去的时间
     * @see #runLoop
     */
    public void onUpdate(int averageTime, int totalTime) {
    }

    /**
     * 检查是否已暂停。
     * 
     * @see #paused 
     */
    public boolean isPaused() {
        return paused;
    }

    public void paint(Graphics g) {
        if(running) {
            drawContent(g);
        }

        // Resets the clip to the whole canvas after drawContent, undoing any clip a subclass set.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    public void keyPressed(int keyCode) {
        onGameKeyPressed(keyCode, getGameAction(keyCode));
    }

    public void keyReleased(int keyCode) {
        onGameKeyReleased(keyCode, getGameAction(keyCode));
    }

    public void keyRepeated(int keyCode) {
        onGameKeyRepeated(keyCode, getGameAction(keyCode));
    }

    /**
     * A touch inside one of the on-screen pad rectangles becomes that key; a touch anywhere else
     * acts as KEY_NUM5.
     */
    public void pointerPressed(int x, int y) {
        int keyCode;
        // keyAt returns -100 on a miss, and every key code it can return is greater than that.
        if((keyCode = keyAt(x, y)) > -100) {
            keyPressed(keyCode);
        } else {
            keyPressed(KEY_NUM5);
        }
    }

    public void pointerReleased(int x, int y) {
        // Always reports key code -20 on release, whatever was pressed.
        keyReleased(-20);
    }

    /**
     * Uses strict comparisons, so a point on any edge counts as outside. Example: x2 = 65 and w =
     * 30 accept x from 66 to 94.
     */
    public boolean inRect(int x1, int y1, int x2, int y2, int w, int h) {
        if(x1 <= x2 || x1 >= x2 + w || y1 <= y2 || y1 >= y2 + h)
            return false;
        else
            return true;
    }

    /**
     * 将触屏坐标转换为按键值，未命中任何区域时返回 -100。
     */
    public int keyAt(int x, int y) {
        // Fixed layout starting 218 pixels down; rectangles are tested in order and the first
        // match wins. Example: (70, 235) lies inside 65..95 by 228..243, so it returns KEY_NUM1.
        int top = 218;
        int retval = -100;
        if(inRect(x, y, 65, 10 + top, 30, 15))
            retval = KEY_NUM1;
        else if(inRect(x, y, 100, 10 + top, 43, 15))
            retval = KEY_NUM2;
        else if(inRect(x, y, 145, 10 + top, 30, 15))
            retval = KEY_NUM3;
        else if(inRect(x, y, 65, 30 + top, 23, 23))
            retval = KEY_NUM4;
        else if(inRect(x, y, 90, 30 + top, 57, 30))
            retval = KEY_NUM5;
        else if(inRect(x, y, 152, 30 + top, 23, 23))
            retval = KEY_NUM6;
        else if(inRect(x, y, 65, 58 + top, 30, 15))
            retval = KEY_NUM7;
        else if(inRect(x, y, 100, 58 + top, 43, 15))
            retval = KEY_NUM8;
        else if(inRect(x, y, 145, 58 + top, 43, 15))
            retval = KEY_NUM9;
        else if(inRect(x, y, 65, 70 + top, 30, 15))
            retval = KEY_STAR;
        else if(inRect(x, y, 100, 70 + top, 43, 15))
            retval = KEY_NUM0;
        else if(inRect(x, y, 145, 70 + top, 43, 15))
            retval = KEY_POUND;
        else if(inRect(x, y, 20, 10 + top, 30, 22))
            retval = -21; // 左软键
        else if(inRect(x, y, 190, 10 + top, 30, 22))
            retval = -22; // 右软键
        return retval;
    }

    /**
     * Only raises the request; the pause itself happens on the next runLoop pass.
     */
    public void hideNotify() {
        if(running && !isPaused()) {
            pauseRequested = true;
        }
    }

    public void showNotify() {
        // Resumes only a screen that is both running and paused, so a screen that was never
        // started stays idle.
        if (running && isPaused()) {
            reactivate();
        }
    }

    /**
     * Wall-clock base for the next delta; set by start, by reactivate and by each unpaused pass.
     */
    private long lastTime;
    /**
     * One pass of the game loop with no loop of its own, so a caller must invoke it repeatedly.
     * Every pass sleeps at least 10 ms, and 20 ms when paused or when another Displayable is
     * current. Any exception is printed and ends only the current pass.
     */
    public void runLoop() {
        try {
            if(!isPaused()) {
                long endTime = System.currentTimeMillis();
                // The millisecond difference is cast to int; updateTiming then clamps it to
                // maxStep.
                updateTiming((int)(endTime - lastTime));
                lastTime = endTime; // 记下基准时间
    
                // 更新游戏逻辑
                onUpdate(averageTime, totalTime);
    
                // Repaints only while this canvas is on screen. serviceRepaints waits for paint to
                // finish, so drawing stays in step with onUpdate.
                if(Display.getDisplay(midlet).getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                } else {
                    Thread.sleep(10);
                }
                
            } else {
                Thread.sleep(10);
            }

            if(++frameCounter > 250) {
                Thread.sleep(10);
                frameCounter = 0;
            } else {
                Thread.sleep(10);
            }
            
            // Requests are handled after the update, so a request from hideNotify or commandAction
            // takes effect within one pass.
            if(pauseRequested) {
                if(!isPaused()) {
                    pause();
                }
                pauseRequested = false;
            }
            
            // The screen is paused before the menu opens; showMenu does nothing if the list is
            // already current.
            if(menuRequested) {
                if(!isPaused()) {
                    pause();
                }
                showMenu();
                menuRequested = false;
            }
        } catch (Exception e) {
          e.printStackTrace();
        }

    }

    /**
     * mode is forced back to the MODE_NEW_GAME flag value each time. Continue is always removed
     * and re-added only when showContinue is set; since addCommand skips duplicates, the removal
     * is what lets it be hidden again.
     */
    public void updateContinueCommand()
    {
        if(mode != flagValues[MODE_NEW_GAME]) {
            mode = flagValues[MODE_NEW_GAME];
        }
        removeCommand(cmdContinue);
        if(showContinue) {
            addCommand(cmdContinue);
        }
    }

    public static void setShowContinue(boolean val)
    {
        showContinue = val;
    }
    
    /**
     * Keeps commands in ascending priority order. A new command goes before the first one with a
     * strictly greater priority, so commands of equal priority keep their insertion order. A
     * command already present is ignored. Only the Vector changes, and commands must exist, which
     * initMenu ensures.
     */
    public void addCommand(Command cmd) {
        if(!commands.contains(cmd)) {
            int index = -1;
            for(int i=0; i<commands.size(); ++i) {
                    Command element=(Command)commands.elementAt(i);
                    if(element.getPriority() > cmd.getPriority()) {
                            index = i;
                            break;
                    }
            }
            if(index == -1) {
                    commands.addElement(cmd);
            } else {
                    commands.insertElementAt(cmd, index);
            }
        }
    }
    
    /**
     * Changes only the Vector; the canvas command set is untouched.
     */
    public void removeCommand(Command cmd) {
        commands.removeElement(cmd);
    }
    
    /**
     * The listener is also kept so that menu picks from the List can be forwarded to it.
     */
    public void setCommandListener(CommandListener l) {
        super.setCommandListener(l);
        parentListener = l;
    }
    
    /**
     * Rebuilds the list only when it is not already on screen, so an open menu keeps its
     * selection. Row i takes its label from element i of commands, and commandAction relies on
     * this to map a selected index back to a Command.
     */
    public void showMenu() {
        Display displayManager = Display.getDisplay(midlet);
        Displayable currentSrc = displayManager.getCurrent();
        if(currentSrc != menuList) {
            updateContinueCommand();
    		if(menuList.size() > 0) {
                while(menuList.size() > 0) {
    				menuList.delete(0);
    			}
            }
            for(int i=0; i < commands.size(); ++i) {
                   Command command = (Command)commands.elementAt(i);
                   menuList.append(command.getLabel() , null);
            }
            displayManager.setCurrent(menuList);
        }
    }

    public void onBack(){

    }

    public void commandAction(Command command, Displayable displayable) {
        // Only sets flags; runLoop pauses and opens the menu on its next pass. Full-screen mode is
        // turned off before the menu appears.
        if(command == cmdMenu) {
            pauseRequested = true;
            menuRequested = true;
            super.setFullScreenMode(false);
        } else if((displayable == menuList && command == List.SELECT_COMMAND) || command == cmdReturn || command == cmdOptions) {
             if (command != cmdReturn) {
                 // The parent listener receives this canvas, not the List, as the source.
                 parentListener.commandAction((Command) commands.elementAt(menuList.getSelectedIndex()), this);
             } else {
                 // cmdReturn stays null unless it is set elsewhere. Choosing it lets a subclass
                 // reset state through onBack and then brings this canvas back.
                 onBack();
                 Display.getDisplay(midlet).setCurrent(this);
             }
        }
    }
}
