/*
 * Runs the game's front screen: a timed splash sequence, then the title and the menu, plus forms
 * for help, about, ranking and entering a name for a new score. onUpdate advances elapsed on each
 * pass. While the splash image is loaded it only forces redraws for the first 4000 ms, then drops
 * the splash and shows the menu command; near the 5000 ms mark it opens the menu. Menu commands
 * either switch to a form, remembering returnScreen for Back, or set pendingAction and finished,
 * which isFinished reports. The help text, formatter and score table setters and initMenu must run
 * before the forms are used.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public class MainScreen extends GameScreen {


    private Form rankForm = null;
    private ScoreTable scores;
    /**
     * drawContent paints only when this is set, so every path that needs a new frame sets it.
     */
    private boolean needsRedraw = true;

    public void setHelpText(String text) {
        helpText = text;
    }

    private Form helpForm = null;
    private Form aboutForm = null;

    private TextField nameField;
    private Form nameForm;
    private int points;
    private int category;

    private NumberScreen formatter;
    private String helpText;

    private boolean firstFrame = true;
    private boolean finished;
    /**
     * The Displayable to restore when Back is pressed on a form; it is cleared after use.
     */
    private Displayable returnScreen;
    /**
     * Holds 0 or one of MODE_NEW_GAME and MODE_CONTINUE.
     */
    private int pendingAction;

    private boolean menuShown = false;
    /**
     * Milliseconds of onUpdate deltas since the last reset. The splash phases and the 5000 ms menu
     * trigger read it, and the value 100000 keeps it far past both.
     */
    private int elapsed = 0;
    private Image splashImage;
    private Image logoImage ;
    private Image bbxImage;
    private int seconds ;
    /**
     * Accumulates deltas. Each time it passes 20 it resets and seconds grows by one, so with 20 ms
     * frames seconds rises every second pass.
     */
    private int tickCounter;

    public void setFormatter(NumberScreen formatter) {
        this.formatter = formatter;
    }

    /**
     * Passes true to setMapMode for a new game and false for continue.
     */
    private void applyPendingAction() {
        midlet.setMapMode(pendingAction == MODE_NEW_GAME);
        finished = true;
        pendingAction = 0;
    }

    public void onBack()
    {
        elapsed = 0;
    }
    
    /**
     * super runs first. A list pick arrives here as the select or options command and is forwarded
     * by super to the registered listener; those commands match none of the branches below.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        super.commandAction(command, displayable);

        if(command == cmdReturn) {
            firstFrame = true;
        }

        if (command == cmdExit) {
            midlet.requestExit();
        } else if((displayable == rankForm || displayable == aboutForm || displayable == helpForm) && command == cmdBack) {

            Display displayManager = Display.getDisplay(midlet);
            // Going back to this canvas restarts elapsed, so the menu opens again once 5000 ms
            // have passed.
            if(returnScreen == this)
                elapsed = 0;
            displayManager.setCurrent(returnScreen);
            returnScreen = null;
        } else if (command == cmdNewGame) {
            pendingAction = MODE_NEW_GAME;
            applyPendingAction();
        } else if (command == cmdContinue) {
            pendingAction = MODE_CONTINUE;
            applyPendingAction();
        } else if(command == cmdHelp) {
            Display displayManager = Display.getDisplay(midlet);
            // Back from help returns to whatever was current before, the menu list or this canvas.
            returnScreen = displayManager.getCurrent();
            displayManager.setCurrent(helpForm);
        } else if(command == cmdRanking) {
            showRanking(Display.getDisplay(midlet).getCurrent());
        } else if(command == cmdAbout) {
            Display displayManager = Display.getDisplay(midlet);
            returnScreen = displayManager.getCurrent();
            displayManager.setCurrent(aboutForm);
        } else if (command == cmdSave) {
            // With no score table nothing is stored and saved stays true.
            boolean saved = true;
            if(scores != null) {
                // insert ignores a score that does not make the row, so save may write an
                // unchanged table.
                scores.insert(category, nameField.getString(), points);
                try {
                    scores.save();
                } catch(Exception exc) {
                    saved = false;
                }
            }
            // Ranking is shown with this canvas as the Back target. On failure the alert is shown
            // first and then gives way to the ranking form.
            showRanking(this);
            if(!saved) { // 记录存储写不进去：告诉玩家分数没有存下
                Display.getDisplay(midlet).setCurrent(new Alert(midlet.getText(4), "排行榜没能保存。", null, AlertType.ERROR), rankForm);
            }
        }
    }

    /**
     * Lists only row 0 of the table, one line per column: rank, name, a dash and the value as
     * formatter renders it. Example: name AB with 300 gives "1. AB - 300". formatter must be set
     * whenever scores is.
     */
    private void showRanking(Displayable returnTo) {
        while(rankForm.size() > 0) {
            rankForm.delete(0);
        }
        
        String txt = "";
        if(scores != null) {
            for(int i = 0; i < 1; i++) {
                for(int j = 0; j < scores.getColumns(); j++) {
                    txt += ("" + (j+1) + ". ");
                    txt += scores.getName(i, j);
                    txt += " - ";
                    txt += formatter.formatNumber(scores.getValue(i, j));
                    txt += "\n";
                }
            }
        }
        rankForm.append(txt);
        returnScreen = returnTo;
        Display.getDisplay(midlet).setCurrent(rankForm);
    }

    public void initMenu(Object obj) throws Exception {
        super.initMenu(obj);

        // If any of the three images fails to load, splashImage ends up null, which skips the
        // splash sequence.
        try {
            splashImage = Image.createImage("/splash.png");
            logoImage = Image.createImage("/cmcc.png");
            bbxImage = Image.createImage("/bbx.png");
        } catch (Exception e) {
            splashImage = null;
        }

        // Names are capped at 8 characters.
        nameField = new TextField(midlet.getText(8), "", 8, TextField.ANY);
        nameField.setMaxSize(8);
        nameForm = new Form(midlet.getText(7));
        nameForm.addCommand(cmdSave);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
        
        rankForm = new Form("");
        rankForm.addCommand(cmdBack);
        rankForm.setCommandListener(this);
        rankForm.setTitle(midlet.getText(2));

        helpForm = new Form("");
        helpForm.addCommand(cmdBack);
        helpForm.setCommandListener(this);
        helpForm.setTitle(midlet.getText(1));
        // The help form copies helpText at this point, so setHelpText must be called first.
        helpForm.append(helpText);

        aboutForm = new Form("");
        aboutForm.addCommand(cmdBack);
        aboutForm.setCommandListener(this);
        aboutForm.setTitle(midlet.getText(11));
        aboutForm.append("教父传奇版本1.0\n客服电话：12345678\n客服邮件：support@game.example");
    }

    public void setScoreTable(ScoreTable table) {
        scores = table;
    }

    public void start() {
        pendingAction = 0;
        finished = false;

        // On the first run, or after cmdReturn, a start forces one redraw.
        if(this.firstFrame) {
            needsRedraw = true;
        } 
        super.start();

    }

    public void resetElapsed() {
        elapsed = 0;
    }

    public void onUpdate(int delta, int total) {
        try {
            tickCounter += delta;
            if (tickCounter > 20) {
                tickCounter = 0;
                seconds++;
            }
    
            elapsed += delta;
            // While the splash runs, every pass redraws and returns early, so the menu trigger
            // below is skipped for 4000 ms.
            if (splashImage != null) {
                needsRedraw = true;
                if (elapsed < 4000) {
                    return;
                }
                splashImage = null;
                elapsed = 0;
                // Puts cmdMenu on the canvas once the splash ends; elapsed restarts at 0 here.
                super.resetMenuCommand();
            }
    
            // elapsed already includes delta, so this fires when elapsed lies at most one delta
            // below 5000, or at 5000. Example with 20 ms frames: 4990 fires, and the next pass at
            // 5010 does not.
            if (elapsed + delta >= 5000 && elapsed <= 5000) {
                if (!menuShown) {
                    showMenu();
                }
            }
            
            if(firstFrame) {
                firstFrame = false;
            }
    
            // With no pending action each pass sleeps a further 10 ms.
            switch (pendingAction) {
                case MODE_NEW_GAME:
                case MODE_CONTINUE:
                    break;
                default:
                    Thread.sleep(10);
                    break;
            }
        } catch(Exception e) {
        }
    }
    
    public void drawContent(Graphics g) {
        // The flag is cleared before drawing, so one request gives one frame.
        if(needsRedraw) {
            needsRedraw = false;
            drawSplash(g);
            
        }
    }
    
    private void drawSplash(Graphics g) {
        if(state == 100) {
            return;
        }
        if(titleImage == null)
            return;

        // Content is laid out in a 176 by 144 area centred on the canvas. On a 240 by 320 canvas,
        // dX is 32 and dY is 88.
        int dX = (this.getWidth() - 176) / 2;
        int dY = (this.getHeight() - 144) / 2;
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        int dXL = (176 - logoImage.getWidth()) / 2;
        int dYL = (144 - logoImage.getHeight()) / 2;
        g.drawImage(logoImage, dX + dXL, dY + dYL, Graphics.TOP|Graphics.LEFT);
        // 如果时间倒数计数没有完的话就一直显示欢迎画面
        if (splashImage != null) {
            // The phase is chosen by elapsed: from 2000 ms the splash image on black, from 1000 ms
            // the bbx image on white, and before that the logo on white. Exactly 1000 falls in the
            // bbx phase because that test comes first.
            if (elapsed >= 2000) {
                g.setColor(0);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                int dXL1 = (176 - splashImage.getWidth()) / 2;
                int dYL1 = (144 - splashImage.getHeight()) / 2;
                g.drawImage(splashImage, dX + dXL1, dY + dYL1, Graphics.TOP|Graphics.LEFT);
            } else if (elapsed >= 1000) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                int dXl2 = (176 - bbxImage.getWidth()) / 2;
                int dYl2 = (144 - bbxImage.getHeight()) / 2;
                g.drawImage(bbxImage, dX + dXl2, dY + dYl2, Graphics.TOP|Graphics.LEFT);
            } else if (elapsed <= 1000) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                int dXL3 = (176 - logoImage.getWidth()) / 2;
                int dYL3 = (144 - logoImage.getHeight()) / 2;
                g.drawImage(logoImage, dX + dXL3, dY + dYL3, Graphics.TOP|Graphics.LEFT);
            }
            return;
        }

        // Once the splash is gone, the title image is centred in the same 176 by 144 area.
        int x = (176 - titleImage.getWidth()) / 2;
        int y = (144 - titleImage.getHeight()) / 2;

        x += dX;
        y += dY;
        boolean useColor = Display.getDisplay(midlet).isColor();
        if (useColor) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(255, 255, 255);
        }
        g.drawImage(titleImage, x, y, Graphics.TOP|Graphics.LEFT);
    }

	public void onGameKeyPressed(int keyCode, int mapping) {
        // Any key brings back cmdMenu and opens the menu, even during the splash. Any touch does
        // too, through pointerPressed.
        super.resetMenuCommand();
        showMenu();
	}

    public void showNotify() {
        super.showNotify();
        // Forces a redraw, since drawContent paints only when needsRedraw is set.
        needsRedraw = true;
    }

    public void stop() {
        super.stop();
        // Pushes elapsed past the 5000 ms window so the menu does not open by itself, and dropping
        // splashImage ends the splash sequence.
        elapsed = 100000;
        splashImage = null;
    }

    public void showNameInput(int category, int points) {
        this.points = points;
        this.category = category;
        Display.getDisplay(midlet).setCurrent(nameForm);
        // Same as in stop: a large elapsed keeps the menu from opening by itself over the name
        // form.
        elapsed = 100000;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns true when the menu list, the about, help or ranking form, or this canvas is shown.
     * Null forms are skipped, so this can be called before initMenu.
     */
    public boolean isAnyFormShown() {
        boolean retval =false;

        if (menuList != null) {
        	retval |= menuList.isShown();
        }
        if (aboutForm != null) {
        	retval |= aboutForm.isShown();
        }
        if (helpForm != null) {
        	retval |= helpForm.isShown();
        }
        if (rankForm != null) {
        	retval |= rankForm.isShown();
        }
        retval |= this.isShown();
        return retval;
    }
}
