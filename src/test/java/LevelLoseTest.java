/*
 * Ends level 1 by pushing the player's health below zero. It checks the failure result kind 12,
 * that level 1 keeps a star value of 1, and that paging out leads back to the level list in state
 * 5.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class LevelLoseTest extends MidletTestCase {

    @Test
    public void dyingShowsTheFailureAndReturnsToTheLevelList() throws Exception {
        IsometricGameCanvas game = openLevel(1);
        play(game);
        game.playerObject.health = -1;
        waitFor("failure message", () -> game.gameState == 10);
        assertEquals(12, game.resultKind);
        assertEquals(1, game.levelStars[0]);
        pageOut(game, 10);
        waitFor("level list", () -> GameMIDlet.getLabel(42).equals(display.getCurrent().getTitle()));
        assertEquals(5, game.gameState);
    }
}
