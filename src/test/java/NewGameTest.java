/*
 * Follows the new-game path through the mode menu to the story level list and shows that a locked
 * level ignores selection. It then backs out to the title screen, reopens the menu and starts
 * level 1's canvas.
 */
import javax.microedition.lcdui.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class NewGameTest extends MidletTestCase {

    @Test
    public void newGameOpensTheModeMenuAndTheStoryLevelList() throws Exception {
        List menu = midlet.mainScreen.menuList;
        IsometricGameCanvas game = midlet.gameCanvas;
        choose(menu, midlet.getText(10));
        waitForScreen(game.mainMenu);
        assertEquals(GameMIDlet.getLabel(43), game.mainMenu.getTitle());

        choose(game.mainMenu, GameMIDlet.getLabel(40));
        waitFor("level list", () -> GameMIDlet.getLabel(42).equals(display.getCurrent().getTitle()));
        List levels = (List) display.getCurrent();
        // There are seven story levels, labelled 45 to 51, which is the 44 + level mapping that
        // openLevel relies on.
        assertEquals(7, levels.size());
        assertEquals(GameMIDlet.getLabel(45), levels.getString(0));
        assertEquals(GameMIDlet.getLabel(51), levels.getString(6));

        // 第二关还锁着：选它什么也不发生
        choose(levels, GameMIDlet.getLabel(46));
        // A locked level produces no screen change to wait for, so the test sleeps and then checks
        // that the list is still current.
        Thread.sleep(300);
        assertSame(levels, display.getCurrent());

        access.commandAction(IsometricGameCanvas.backCommand, levels);
        waitForScreen(game.mainMenu);
        access.commandAction(IsometricGameCanvas.backCommand, game.mainMenu);
        waitForScreen(midlet.mainScreen);
        // After backing out, the title screen must stay current instead of switching to its menu
        // list by itself.
        Thread.sleep(300);
        assertSame("the title screen stays until a key", midlet.mainScreen, display.getCurrent());

        // 菜单软键打开菜单，第一关是开着的
        access.commandAction(GameScreen.cmdMenu, midlet.mainScreen);
        choose(menu, midlet.getText(10));
        choose(game.mainMenu, GameMIDlet.getLabel(40));
        waitFor("level list", () -> GameMIDlet.getLabel(42).equals(display.getCurrent().getTitle()));
        choose((List) display.getCurrent(), GameMIDlet.getLabel(45));
        waitForScreen(game);
    }
}
