/*
 * Plays the seventh story level from a record store that already marks the first six as passed. It
 * checks that winning shows the ending state 15, and that paging through it returns to the title
 * screen.
 */
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class EndingTest extends MidletTestCase {

    @Test
    public void winningLevelSevenShowsTheEnding() throws Exception {
        // 前六关已经过了：记录存储里的星级
        choose(midlet.mainScreen.menuList, midlet.getText(3));
        // Choosing entry 3 has already ended the MIDlet, so the relaunched MIDlet reads the star
        // bytes written here when it starts.
        RecordStore rs = RecordStore.openRecordStore("LevelsInfo", true);
        rs.addRecord(new byte[] {2, 2, 2, 2, 2, 2, 1}, 0, 7);
        rs.closeRecordStore();
        relaunch();

        IsometricGameCanvas game = openLevel(7);
        play(game);
        knockDown(game, 3, 5);
        knockDown(game, 7, 2);
        knockDown(game, 4, 1);
        pageOut(game, 10);
        assertEquals("the ending", 15, game.gameState);
        pageOut(game, 15);
        waitForScreen(midlet.mainScreen);
    }
}
