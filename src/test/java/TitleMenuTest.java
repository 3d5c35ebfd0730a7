/*
 * Checks the start-up sequence and the three information forms reachable from the title menu.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import static org.junit.Assert.*;

public class TitleMenuTest extends MidletTestCase {

    @Test
    public void startShowsTheSplashAndTitleScreenThenTheMenu() throws Exception {
        assertSame(midlet.mainScreen, firstScreen);
        List menu = midlet.mainScreen.menuList;
        waitForScreen(menu);
        // The elapsed time runs from before the emulator booted, so it includes start-up as well
        // as the splash.
        assertTrue("the splash lasts four seconds", System.currentTimeMillis() - startedAt >= 4000);
        // The menu must hold exactly these five texts in this order.
        String[] expected = {midlet.getText(10), midlet.getText(2), midlet.getText(1), midlet.getText(11), midlet.getText(3)};
        assertEquals(expected.length, menu.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], menu.getString(i));
        }
    }

    @Test
    public void helpAboutAndRankingShowTheirFormsAndBackReturns() throws Exception {
        List menu = midlet.mainScreen.menuList;
        // Text 2 is the ranking, whose fresh table shows the default entries. The other two forms
        // only need to contain some text.
        int[] entries = {1, 11, 2};
        for (int i = 0; i < entries.length; i++) {
            String title = midlet.getText(entries[i]);
            choose(menu, title);
            waitFor(title, () -> display.getCurrent() instanceof Form && title.equals(display.getCurrent().getTitle()));
            Form form = (Form) display.getCurrent();
            String text = ((StringItem) form.get(0)).getText();
            if (entries[i] == 2) {
                assertTrue(text, text.startsWith("1. 无名 - 0\n"));
                assertTrue(text, text.contains("5. 无名 - 0"));
            } else {
                assertTrue(text.length() > 10);
            }
            // Back on each form must return to the same menu list so the loop can choose the next
            // entry.
            access.commandAction(GameScreen.cmdBack, form);
            waitForScreen(menu);
        }
    }
}
