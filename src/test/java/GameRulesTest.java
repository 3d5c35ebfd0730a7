/*
 * Tests the rules by calling a standalone canvas's update, save, text and drawing methods
 * directly, without going through keys or the display. Most tests start from levelOne, which loads
 * level 1 and forces the play state so that onUpdate applies the in-level checks.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.*;

/** 游戏规则：过关条件、存档的写入与读回、文字的分行与翻页、人物的走动与绘制；在一个单独的游戏画面上检查 */
public class GameRulesTest extends MidletTestCase {

    private static IsometricGameCanvas levelOne() {
        IsometricGameCanvas game = new IsometricGameCanvas();
        game.levelNumber = 1;
        game.loadLevel();
        // State 1 is the state the play() helper waits for. Setting it directly skips the intro.
        game.gameState = 1;
        return game;
    }

    /**
     * Runs one onUpdate call with the arguments 20 and 1000 and returns the resulting state, which
     * shows whether the win check fired.
     */
    private static int afterUpdate(IsometricGameCanvas game) {
        game.onUpdate(20, 1000);
        return game.gameState;
    }

    @Test
    public void levelIsWonWhenEveryNonZeroTargetIsMet() {
        IsometricGameCanvas game = levelOne();
        // With workerGoal at 0, five worker kills on their own do not win the level.
        game.workerGoal = 0;
        game.workerKills = 5;
        assertEquals("no target, no win", 1, afterUpdate(game));

        game.workerGoal = 2;   // 小混混
        game.tankGoal = 1;   // 装甲车
        game.workerKills = 3;
        assertEquals("the tank is still there", 1, afterUpdate(game));
        game.tankKills = 1;
        // Three worker kills against a goal of 2 count as met, so reaching or passing a goal is
        // enough. State 11 appears only once the tank goal is met as well.
        assertEquals(11, afterUpdate(game));

        // The state is put back to play before the next combination of goals is tried.
        game.gameState = 1;
        game.workerGoal = 0;
        game.tankGoal = 0;
        game.gunmanGoal = 1;   // 枪手
        game.plantGoal = 2;   // 毒花
        game.gunmanKills = 1;
        game.plantKills = 1;
        // The gunman goal is met but only one of the two plants is down, so the level stays unwon.
        assertEquals(1, afterUpdate(game));
        game.plantKills = 2;
        assertEquals(11, afterUpdate(game));
    }

    @Test
    public void saveDataRestoresTheLevelOnce() {
        IsometricGameCanvas game = levelOne();
        Actor player = game.playerObject;
        player.posX += 300;
        // The burnt tile's packed coordinates are read back from burntTiles[0] after the restore.
        player.spawnAt(player.posX, player.posY + 512); // 烧焦的一格记在 burntTiles 里
        game.objects[1].health = 77;
        game.score = 37;
        game.workerKills = 2;
        game.writeSaveData();

        // A fresh canvas has to rebuild the level, counters and objects from the save alone.
        IsometricGameCanvas restored = new IsometricGameCanvas();
        assertTrue(restored.loadSaveData());
        assertEquals(1, restored.gameState);
        assertEquals(1, restored.levelNumber);
        assertEquals(37, restored.score);
        assertEquals(2, restored.workerKills);
        assertEquals(game.objectCount, restored.objectCount);
        assertEquals(player.posX, restored.playerObject.posX);
        assertEquals(player.posY, restored.playerObject.posY);
        assertEquals(77, restored.objects[1].health);
        int burnt = game.burntTiles[0];
        // Each burntTiles entry packs the row in bits 8-15 and the column in bits 0-7. For
        // example, 0x0A14 means row 10, column 20. That restored tile's low six bits must be 31.
        assertEquals(31, restored.tileMap[(burnt >> 8) & 0xff][burnt & 0xff] & 63);
        // Loading uses the save up, so a second load on another fresh canvas returns false.
        assertFalse("the save is used up", new IsometricGameCanvas().loadSaveData());
    }

    @Test
    public void wrapTextBreaksAtSpacesAndPagesTwoLinesAtATime() {
        IsometricGameCanvas game = new IsometricGameCanvas();
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Each wrapped line takes lineHeight plus one font height, so this view height holds
        // exactly two lines per page.
        int twoLines = 2 * game.lineHeight + 2 * font.getHeight();

        game.setViewSize(1, twoLines);  // 每个词一行：五行，三页
        game.wrapText("一 二 三 四 五");
        assertTrue(game.nextPage());
        assertTrue(game.nextPage());
        assertFalse(game.nextPage());
        // previousPage stops at the first page: three calls from page 3 leave it on page 1, so two
        // nextPage calls succeed again.
        game.previousPage();
        game.previousPage();
        game.previousPage();            // 停在第一页
        assertTrue(game.nextPage());
        assertTrue(game.nextPage());
        assertFalse(game.nextPage());

        game.setViewSize(font.stringWidth("一 二"), twoLines);  // 两个词一行：三行，两页
        game.wrapText("一 二 三 四 五");
        assertTrue(game.nextPage());
        assertFalse(game.nextPage());

        // At 1000 pixels all five words fit on one line, giving a single page with no next page.
        game.setViewSize(1000, twoLines);
        game.wrapText("一 二 三 四 五");
        assertFalse(game.nextPage());
    }

    /** 在第一块地面为 ground、上面没有东西的格子上放一条大蛇，走一步，返回 posY 的变化 */
    private static int snakeStep(IsometricGameCanvas game, int ground) {
        // The scan skips the outer four rows and columns.
        for (int y = 4; y < 60; y++) {
            for (int x = 4; x < 60; x++) {
                // The 0x3ffff mask covers the ground bits together with the occupant bits 6-17, so
                // a cell matches only when its ground is equal and nothing stands on it.
                if ((game.tileMap[y][x] & 0x3ffff) == ground) {
                    // The new actor is appended, so it is read back at objectCount - 1.
                    game.addObject(x, y, 1, 0, 20);
                    Actor snake = game.objects[game.objectCount - 1];
                    int before = snake.posY;
                    snake.update();
                    return snake.posY - before;
                }
            }
        }
        throw new AssertionError("no ground " + ground);
    }

    @Test
    public void theBigSnakeWandersOnlyOnTheRoad() {
        IsometricGameCanvas game = levelOne();
        // On road a single update moves the snake 20 units toward negative y. On pavement it does
        // not move.
        assertEquals("road", -20, snakeStep(game, 7));
        assertEquals("pavement", 0, snakeStep(game, 5));
    }

    @Test
    public void everyWorkerUnderARoofGetsAMarker() {
        IsometricGameCanvas game = levelOne();
        int placed = 0;
        for (int y = 4; y < 60 && placed < 9; y++) {
            for (int x = 4; x < 60 && placed < 9; x++) {
                int cell = game.tileMap[y][x];
                // cell >= 0 excludes cells with the sign bit set. Bits 24-28 hold the roof, and
                // bits 6-17 must be zero.
                if (cell >= 0 && (cell >> 24 & 31) != 0 && (cell & 0x3ffc0) == 0) { // 有屋顶、空着的格子
                    game.addObject(x, y, 3, 1, 0);
                    game.objects[game.pendingSpawns - 1].update(); // 在格子上记下自己
                    placed++;
                }
            }
        }
        assertEquals(9, placed);
        // The nine placed workers are the last nine pending spawns, and the camera is centred on
        // the first of them.
        Actor first = game.objects[game.pendingSpawns - 9];
        // Every 256 world units on an axis move 14 pixels across and 7 down or up. For example,
        // posX 512 with posY 0 gives x 28 and y 14 before half the view is subtracted to centre
        // it.
        game.cameraX = (first.posX * 14 >> 8) + (first.posY * 14 >> 8) - game.viewWidth / 2;
        game.cameraY = (first.posX * 7 >> 8) - (first.posY * 7 >> 8) - game.viewHeight / 2;
        game.drawVisibleObjects(0, 0, game.viewWidth, game.viewHeight,
                Image.createImage(game.viewWidth, game.viewHeight).getGraphics());
        // The test passes only if drawing the view produced one label for each of the nine
        // workers.
        assertEquals(9, game.labelCount);
    }
}
