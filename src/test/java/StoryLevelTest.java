/*
 * Plays level 1 with real key presses. It checks eight movement directions, the 0 and # keys, a
 * fight with a worker that changes the health bar's pixel, and healing by walking south.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

public class StoryLevelTest extends MidletTestCase {

    /**
     * Paints the whole canvas into a new 240×320 image and returns one pixel's RGB with the alpha
     * byte masked off.
     */
    private static int pixel(IsometricGameCanvas game, int x, int y) {
        Image image = Image.createImage(240, 320);
        game.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void levelOnePlaysWithTheKeys() throws Exception {
        IsometricGameCanvas game = openLevel(1);
        assertEquals("the loading bar ran to its end", 256, game.loadProgress);
        play(game);
        Actor player = game.playerObject;

        // 八个方向：按键与位置的变化
        int[][] moves = {{'2', -1, 1}, {'8', 1, -1}, {'4', -1, -1}, {'6', 1, 1},
                         {'1', -1, 0}, {'9', 1, 0}, {'3', 0, 1}, {'7', 0, -1}};
        for (int[] move : moves) {
            int x = player.posX, y = player.posY;
            // Holding for 300 ms lets several updates run. Only the direction of the change is
            // checked, not the distance.
            hold(move[0], 300);
            assertEquals("key " + (char) move[0], move[1], Integer.signum(player.posX - x));
            assertEquals("key " + (char) move[0], move[2], Integer.signum(player.posY - y));
        }

        // 0 换架势，# 按住看地图
        press('0');
        // Each press of 0 switches stats[8] between 3 and 2.
        assertEquals(3, player.stats[8]);
        press('0');
        assertEquals(2, player.stats[8]);
        assertNotEquals(0, pixel(game, 2, 52));
        access.keyPressed('#');
        Thread.sleep(100);
        // While # is held, the sampled pixel at (2, 52) is black.
        assertEquals(0, pixel(game, 2, 52));
        access.keyReleased('#');

        // 往北走向小混混，按 5 出手，直到打倒一个（走动时可能已经挨了打，先回满体力）
        player.health = 8000;
        // Pixel (73, 27) is not 0x875c2b before the fight and must be afterwards.
        assertNotEquals(0x875c2b, pixel(game, 73, 27));
        hold('7', 1000);
        long end = System.currentTimeMillis() + 30000;
        // Pressing 5 continues until the first score arrives or 30 seconds pass. On a timeout, the
        // asserts below report the failure.
        while (game.score == 0 && System.currentTimeMillis() < end) {
            press('5');
        }
        assertEquals(game.workerScore, game.score);
        assertEquals(1, game.workerKills);
        assertTrue("a worker came and hit back", player.health < 8000);
        assertEquals("the health bar is shorter", 0x875c2b, pixel(game, 73, 27));

        // 回到起点南边的红心，体力回升
        int lowest = player.health;
        end = System.currentTimeMillis() + 15000;
        // The loop stops once health rises above the lowest value seen. Each step holds 3, which
        // the move table shows raises only posY.
        while (player.health <= lowest && System.currentTimeMillis() < end) {
            lowest = Math.min(lowest, player.health);
            hold('3', 200);
        }
        assertTrue("the heart restored health", player.health > lowest);
    }
}
