import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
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
    protected static Displayable firstScreen;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "240", "320", "GameMIDlet"});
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
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    protected static void waitForScreen(Displayable screen) throws InterruptedException {
        waitFor(String.valueOf(screen), () -> display.getCurrent() == screen);
    }

    /** 在列表中选中标签为 label 的一项 */
    protected static void choose(List list, String label) throws InterruptedException {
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

    protected static void press(int key) throws InterruptedException {
        access.keyPressed(key);
        Thread.sleep(150);
        access.keyReleased(key);
        Thread.sleep(50);
    }
}
