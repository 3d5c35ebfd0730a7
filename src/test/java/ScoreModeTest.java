/*
 * Plays score mode (level 8). It checks that a knocked-down worker comes back at 200 health, then
 * lets the player die to reach the name form, and confirms the saved name heads the ranking both
 * now and after a relaunch.
 */
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import static org.junit.Assert.*;

public class ScoreModeTest extends MidletTestCase {

    private static String ranking() throws InterruptedException {
        String title = midlet.getText(2);
        waitFor("ranking", () -> title.equals(display.getCurrent().getTitle()));
        // The ranking text is the form's first item, with one line per entry written as rank, name
        // and value.
        return ((StringItem) ((Form) display.getCurrent()).get(0)).getText();
    }

    @Test
    public void workersComeBackAndAQualifyingScoreIsRanked() throws Exception {
        IsometricGameCanvas game = openLevel(8);
        play(game);
        knockDown(game, 3, 1);
        waitFor("a worker knocked down", () -> game.score == game.workerScore);
        Actor worker = null;
        for (int i = 0; i < game.objectCount; i++) {
            // A worker whose stats[8] is 1 is the one just knocked down. If several match, the
            // last one found is kept.
            if (game.objects[i].stats[5] == 3 && game.objects[i].stats[8] == 1) {
                worker = game.objects[i];
            }
        }
        // Copied into a final local because the lambda needs an effectively final variable.
        Actor fallen = worker;
        waitFor("the worker comes back", () -> fallen.stats[8] != 1 && fallen.health == 200);

        game.playerObject.health = -1;
        pageOut(game, 10);
        waitFor("name form", () -> midlet.getText(7).equals(display.getCurrent().getTitle()));
        Form form = (Form) display.getCurrent();
        ((TextField) form.get(0)).setString("维托");
        access.commandAction(GameScreen.cmdSave, form);
        // The ranking must start with this name and score on its own first line.
        assertTrue(ranking().startsWith("1. 维托 - " + game.workerScore + "\n"));

        // Back to the title screen, then the menu soft key and entry 3 end the MIDlet, so the
        // table is read again on the next start.
        access.commandAction(GameScreen.cmdBack, display.getCurrent());
        access.commandAction(GameScreen.cmdMenu, midlet.mainScreen);
        choose(midlet.mainScreen.menuList, midlet.getText(3));
        relaunch();
        choose(midlet.mainScreen.menuList, midlet.getText(2));
        assertTrue(ranking().startsWith("1. 维托 - " + game.workerScore + "\n"));
    }
}
