/*
 * All fields are static and refilled by attach after each start, so every helper relies on
 * startMidlet or relaunch having run. waitFor polls a condition every 20 ms for up to 20 seconds,
 * and the navigation helpers build on it: each one first waits for its screen, then sends list
 * selections, commands or key presses through DisplayAccess.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * 在 MicroEmulator 的 Headless 运行器中启动 GameMIDlet（每个测试类一个 JVM），
 * 按键和命令都经由模拟器的 Display 送达，与用户操作的路径相同。
 */
public abstract class MidletTestCase {
    protected static GameMIDlet midlet;
    protected static Display display;
    protected static DisplayAccess access;
    /**
     * Holds the first non-null current screen after each start, which lets tests check what the
     * MIDlet shows first.
     */
    protected static Displayable firstScreen;
    /**
     * Recorded before the emulator boots, so measured durations include start-up.
     */
    protected static long startedAt;

    @BeforeClass
    public static void startMidlet() throws Exception {
        startedAt = System.currentTimeMillis();
        // With --rms memory, records live only in memory: they survive relaunch() within this JVM.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMIDlet"});
        attach();
    }

    /** 像模拟器的启动器那样再启动一次 GameMIDlet；记录存储还在 */
    protected static void relaunch() throws Exception {
        // The caller must already have triggered the exit; otherwise this times out after 20
        // seconds.
        waitFor("GameMIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet));
        // 重新启动的游戏在新的虚拟机里：退出时 hideNotify 留下的静态请求不会带过去
        GameScreen.pauseRequested = false;
        GameScreen.menuRequested = false;
        ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        attach();
    }

    private static void attach() throws Exception {
        // A current screen is required too, so tests never hold a MIDlet that has not shown
        // anything yet.
        waitFor("GameMIDlet started", () -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() != null);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        display = Display.getDisplay(midlet);
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        firstScreen = display.getCurrent();
    }

    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // never fails. A timeout fails the test with the condition's name.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void waitForScreen(Displayable screen) throws InterruptedException {
        // The comparison is by identity, not by title.
        waitFor(String.valueOf(screen), () -> display.getCurrent() == screen);
    }

    /** 在列表中选中标签为 label 的一项 */
    protected static void choose(List list, String label) throws InterruptedException {
        // The label must match exactly, and the first match is selected. If the list is never
        // shown, the test fails inside waitForScreen.
        waitForScreen(list);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                access.commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        throw new AssertionError(label + " not in " + list.getTitle());
    }

    /** 新游戏：故事模式的第 level 关，或第 8 关计分模式；等到关卡介绍出现 */
    protected static IsometricGameCanvas openLevel(int level) throws InterruptedException {
        IsometricGameCanvas game = midlet.gameCanvas;
        choose(midlet.mainScreen.menuList, midlet.getText(10));
        // Level 8 is reached through label 41 instead of the level list. Levels 1-7 map to list
        // labels 45-51, computed as 44 + level.
        if (level == 8) {
            choose(game.mainMenu, GameMIDlet.getLabel(41));
        } else {
            choose(game.mainMenu, GameMIDlet.getLabel(40));
            waitFor("level list", () -> GameMIDlet.getLabel(42).equals(display.getCurrent().getTitle()));
            choose((List) display.getCurrent(), GameMIDlet.getLabel(44 + level));
        }
        waitFor("intro", () -> game.gameState == 7);
        return game;
    }

    /** 按 5 翻过介绍文字，等到关卡开始 */
    protected static void play(IsometricGameCanvas game) throws InterruptedException {
        // Presses stop as soon as the intro state is left. The wait for more than five frames
        // confirms the level is really updating.
        for (int i = 0; i < 20 && game.gameState == 7; i++) {
            press('5');
        }
        waitFor("play", () -> game.gameState == 1 && game.frameCount > 5);
    }

    /** 测试代替打斗：让这个人物的体力降到零以下，由游戏自己处理他的倒下 */
    protected static void knockDown(IsometricGameCanvas game, int type, int count) {
        for (int i = 0; i < game.objectCount && count > 0; i++) {
            // Actors whose stats[8] is 1 are skipped, so an actor that has already fallen is not
            // counted again. If fewer actors match, fewer are knocked down and no error is raised.
            if (game.objects[i].stats[5] == type && game.objects[i].stats[8] != 1) {
                game.objects[i].health = -1;
                count--;
            }
        }
    }

    /** 按 5 翻过结果文字，直到离开 state */
    protected static void pageOut(IsometricGameCanvas game, int state) throws InterruptedException {
        waitFor("state " + state, () -> game.gameState == state);
        Thread.sleep(1100); // 结果文字出现后一秒内的按键不算
        for (int i = 0; i < 20 && game.gameState == state; i++) {
            press('5');
        }
    }

    /** 按住 key 一段时间再放开 */
    protected static void hold(int key, long ms) throws InterruptedException {
        // Press and release are sent separately, so the game sees the key held for ms
        // milliseconds.
        access.keyPressed(key);
        Thread.sleep(ms);
        access.keyReleased(key);
    }

    protected static void press(int key) throws InterruptedException {
        // Each press holds for 150 ms, then leaves a 50 ms gap before the next.
        hold(key, 150);
        Thread.sleep(50);
    }
}
