/*
 * Pauses a running level with key code -21 and checks that the pause menu starts with text 0.
 * Choosing it resumes the same level with the player in the same position.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class PauseTest extends MidletTestCase {

    @Test
    public void leftSoftKeyPausesTheLevelAndContinueReturnsToIt() throws Exception {
        IsometricGameCanvas game = openLevel(1);
        play(game);
        press(-21);
        waitForScreen(game.menuList);
        assertTrue(game.isPaused());
        assertEquals(midlet.getText(0), game.menuList.getString(0));
        int x = game.playerObject.posX, y = game.playerObject.posY, level = game.levelNumber;
        long ticks = game.gameTicks;
        // Half a second with gameTicks unchanged shows that the update loop has stopped, not
        // merely been hidden.
        Thread.sleep(500);
        assertEquals("the level stands still", ticks, game.gameTicks);

        choose(game.menuList, midlet.getText(0));
        waitForScreen(game);
        assertFalse(game.isPaused());
        assertEquals(1, game.gameState);
        assertEquals(level, game.levelNumber);
        assertEquals(x, game.playerObject.posX);
        assertEquals(y, game.playerObject.posY);
        // gameTicks advancing again shows the level is updating after the resume.
        waitFor("the level runs again", () -> game.gameTicks > ticks);
    }
}
