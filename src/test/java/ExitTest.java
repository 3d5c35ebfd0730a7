/*
 * Checks that the menu's quit entry destroys the MIDlet and that its game loop thread does not
 * outlive it.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends MidletTestCase {

    @Test
    public void exitEndsTheMidletAndItsGameLoop() throws Exception {
        choose(midlet.mainScreen.menuList, midlet.getText(3));
        waitFor("GameMIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet);
        // Every live thread's stack is scanned, so the wait ends only after Loader.run has
        // actually returned.
        waitFor("game loop ended", () -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().equals("Loader"))));
    }
}
