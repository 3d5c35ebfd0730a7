/*
 * Wins level 1 twice through the real menus. It checks the three stars and the unlocked level 2,
 * then restarts the MIDlet to confirm that both are read back from the record store.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class LevelWinTest extends MidletTestCase {

    @Test
    public void winningUnlocksTheNextLevelAndTheStarsStayAfterARestart() throws Exception {
        IsometricGameCanvas game = openLevel(1);
        play(game);
        knockDown(game, 7, 1);
        knockDown(game, 3, 3);
        // The wait also covers levelStars[1], so the unlock is in place before it is asserted.
        waitFor("win message", () -> game.gameState == 10 && game.levelStars[1] != 0);
        assertEquals(11, game.resultKind);
        // These knockdowns give exactly threeStarScore, which earns three stars.
        assertEquals(game.threeStarScore, game.score);
        assertEquals("three stars", 3, game.levelStars[0]);
        assertEquals("level 2 unlocked", 1, game.levelStars[1]);

        pageOut(game, 10);
        waitFor("level list", () -> GameMIDlet.getLabel(42).equals(display.getCurrent().getTitle()));
        choose((List) display.getCurrent(), GameMIDlet.getLabel(45));   // 再玩第一关，得分不够三星
        waitFor("intro", () -> game.gameState == 7);
        play(game);
        // Starting from -1 instead of 0 keeps the same knockdowns from reaching threeStarScore.
        // The stored three stars must not be lowered by this weaker win.
        game.score = -1;
        knockDown(game, 7, 1);
        knockDown(game, 3, 3);
        waitFor("win message", () -> game.gameState == 10 && !game.redrawNeeded);
        assertEquals("three stars kept", 3, game.levelStars[0]);

        pageOut(game, 10);
        waitFor("level list", () -> GameMIDlet.getLabel(42).equals(display.getCurrent().getTitle()));
        List levels = (List) display.getCurrent();
        // Backing out of the level list and then the mode menu reaches the title screen. The menu
        // soft key and entry 3 then end the MIDlet so that relaunch can start it again.
        access.commandAction(IsometricGameCanvas.backCommand, levels);
        access.commandAction(IsometricGameCanvas.backCommand, game.mainMenu);
        waitForScreen(midlet.mainScreen);
        access.commandAction(GameScreen.cmdMenu, midlet.mainScreen);
        choose(midlet.mainScreen.menuList, midlet.getText(3));

        relaunch();
        assertEquals(3, midlet.gameCanvas.levelStars[0]);
        assertEquals(1, midlet.gameCanvas.levelStars[1]);
        assertEquals(2, openLevel(2).levelNumber);
    }
}
