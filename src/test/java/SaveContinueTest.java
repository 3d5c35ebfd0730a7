/*
 * Quits from inside level 1 through the pause menu and relaunches. It checks that the title menu
 * now begins with text 0, and that choosing it restores the level, score, one worker kill and the
 * player's tile.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class SaveContinueTest extends MidletTestCase {

    @Test
    public void leavingInALevelOffersContinueAfterARestart() throws Exception {
        IsometricGameCanvas game = openLevel(1);
        play(game);
        knockDown(game, 3, 1);
        waitFor("a worker knocked down", () -> game.score > 0);
        press(-21);
        // Positions are compared after >> 8. For example, 0x1280 and 0x12ff both give 0x12.
        int x = game.playerObject.posX >> 8, y = game.playerObject.posY >> 8, score = game.score;
        try {
            choose(game.menuList, midlet.getText(3));
        } catch (NullPointerException e) {
            // MicroEmulator 在 notifyDestroyed 里就收走了 MIDlet 的 Display，
            // 游戏画面的 commandAction 在 MainScreen 处理完退出后再取 Display 时得到 null
        }

        relaunch();
        IsometricGameCanvas restored = midlet.gameCanvas;
        waitForScreen(midlet.mainScreen.menuList);
        assertEquals(midlet.getText(0), midlet.mainScreen.menuList.getString(0));
        choose(midlet.mainScreen.menuList, midlet.getText(0));
        // gameState 1 alone is not enough: playerObject must also be rebuilt from the save before
        // its position is read.
        waitFor("the level is back", () -> restored.gameState == 1 && restored.playerObject != null);
        waitForScreen(restored);
        assertEquals(1, restored.levelNumber);
        assertEquals(score, restored.score);
        assertEquals(1, restored.workerKills);
        assertEquals(x, restored.playerObject.posX >> 8);
        assertEquals(y, restored.playerObject.posY >> 8);
    }
}
