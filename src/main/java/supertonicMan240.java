/*
 * Runs a side-scrolling arcade game as a MIDlet on a fixed 240×320 full screen, with a menu, three
 * timed levels, a local top-five table, and optional online score submission and global score
 * retrieval over HTTP. The inner screens reach one another through the MIDlet's fields. Each
 * screen that takes the display sets tickTask.step, so the shared 60 ms Timer ticks only that
 * screen: 0 repaints MenuCanvas, 1 advances GameCanvas, and 2 and 3 step the two network forms.
 * MenuCanvas keeps its flow as an integer state that paint both draws and advances, so key
 * handlers only assign state and the next tick acts on it. GameCanvas moves the man, the
 * background and the obstacles in updateGame on the timer thread, and tests collisions from its
 * paint. VSERV_BCI_orgApp_Start_000 must build every object before VSERV_BCI_orgApp_Start_001
 * starts the timer and shows the menu.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class supertonicMan240 extends MIDlet {

    /**
     * Shared by every screen. Its step field chooses which screen the timer drives, and it is
     * scheduled once, in VSERV_BCI_orgApp_Start_001.
     */
    TickTask tickTask;
    /**
     * Runs tickTask with a 60 ms delay between runs, so all menu and game timing in this file
     * counts in these ticks; for example, 1000 ticks of play last about 60 s.
     */
    Timer timer;
    MenuCanvas menuCanvas;
    Display display;
    /**
     * Holds the local top five in names and scores, the highest level the picker allows in count,
     * and the last "name::email::country::" entry in saved. Code here calls save() after it
     * changes count or saved.
     */
    ScoreTable scoreTable;
    GlobalScoreForm globalScoreForm;
    TextRenderer textRenderer;
    GameCanvas gameCanvas;
    /**
     * Collects name, email and country after a run. Its online flag decides whether OK goes on to
     * submitResultForm or back to the menu.
     */
    ScoreEntryForm submitForm;
    /**
     * Sends one score over HTTP, driven by tickTask step 3.
     */
    ScoreSubmitForm submitResultForm;
    /**
     * Intro music, realized in VSERV_BCI_orgApp_Start_001 and started from the menu's title state.
     * It stays null if createPlayer throws.
     */
    Player player;

    /**
     * Starts the 60 ms loop at once with step 0 (menu repaint) and shows the menu, whose initial
     * state 0 is the loading screen. It reads timer, tickTask, display and menuCanvas, so
     * VSERV_BCI_orgApp_Start_000 must have run first. The intro MIDI is only realized here; menu
     * state 1 starts it and leaving the title stops it.
     */
    public void VSERV_BCI_orgApp_Start_001() {
        timer.schedule(tickTask, 0L, 60L);
        display.setCurrent(menuCanvas);
        try {
            // IOException and MediaException are only logged, so the rest of the startup still
            // runs without music if either is thrown.
            player = Manager.createPlayer(getClass().getResourceAsStream("/intro.mid"), "audio/midi");
            player.realize();
        }
        catch (IOException ex)
        {System.out.println(ex);}
        catch (MediaException me)
        {me.printStackTrace();}
    }

    /**
     * Holds no logic, so the timer keeps its schedule while the MIDlet is paused.
     */
    public void pauseApp() {
    }

    /**
     * Releases nothing. Menu state 15 calls it just before handing over to VSERV_BCI_CLASS_000's
     * showAtEnd.
     */
    public void destroyApp(boolean unconditional) {
    }

    /**
     * Builds every screen before any of them is shown. scoreTable must exist before
     * ScoreEntryForm, because that constructor reads scoreTable.saved. The MenuCanvas,
     * GlobalScoreForm, GameCanvas and ScoreSubmitForm constructors touch no other screen; their
     * cross-screen fields are read later, when the timer or keys run.
     */
    public void VSERV_BCI_orgApp_Start_000() {
        tickTask = new TickTask();
        menuCanvas = new MenuCanvas();
        timer = new Timer();
        textRenderer = new TextRenderer();
        TextRenderer.init();
        scoreTable = new ScoreTable();
        globalScoreForm = new GlobalScoreForm();
        gameCanvas = new GameCanvas();
        submitForm = new ScoreEntryForm();
        submitResultForm = new ScoreSubmitForm();
        // Taken last; nothing constructed above uses display until keys or ticks arrive.
        display = Display.getDisplay(this);
    }

    protected void startApp()
    {
        // Passes this MIDlet to VSERV_BCI_CLASS_000 and calls its showAtStart.
        new VSERV_BCI_CLASS_000(this).showAtStart();
    }

    /**
     * Timer callback that sends each tick to one screen, chosen by step; a step outside 0–3 does
     * nothing. It runs on the timer thread while key and command handlers run on the UI thread, so
     * a handler's change of step takes effect on the next tick.
     */
    final class TickTask extends TimerTask
    {
        /**
         * 0 is menu repaint, 1 is game update, 2 is the global scorecard and 3 is score
         * submission; it starts at 0.
         */
        int step;

        public final void run()
        {
            switch (step)
            {
                case 0:
                    menuCanvas.refresh();
                    break;
                case 1:
                    gameCanvas.updateGame();
                    break;
                case 2:
                    globalScoreForm.tick();
                    break;
                case 3:
                    submitResultForm.tick();
                    break;
            }
        }
    }

    /**
     * Shows the title, the menus, the info pages, the level picker and the end-of-level summaries
     * as one state machine on the full screen. paint draws the current state and also carries out
     * the short-lived states 12, 15 and 30–33, which exist only to switch to another state or
     * leave. keyPressed and handleFire mostly just assign state.
     */
    final class MenuCanvas extends FullCanvas
    {
        /**
         * 0 is loading, 1 title, 2 main menu and 3 continue menu. 10–15 are the main-menu items,
         * with 10 the story page before the level picker. 20 is the level picker, 21 and 22 the
         * loss and win pictures, 23 the submit prompt, 24 and 25 the loss and win summaries, and
         * 30–33 the continue-menu items.
         */
        int state;
        /**
         * Counts paints: 1 to 78 for the loading bar, then cycles 0 to 5 for the title bob.
         */
        int frame;
        /**
         * Cursor in mainMenu (state 2) or continueMenu (state 3). Fire turns it into a state by
         * adding 10 or 30.
         */
        int selection;
        /**
         * Flipped between 0 and 1 by state 12 and read by GameCanvas.playSound.
         */
        int soundOff;
        /**
         * Index of the level being picked and then played, 0 to 2. GameCanvas reads it to choose
         * images, speeds and obstacle types, and the picker lets it range only up to
         * scoreTable.count.
         */
        int levelCursor;
        /**
         * Moves between 0 and 1 with up and down while state is 10.
         */
        int pauseCursor;
        Image panelImage;
        Image backgroundImage;
        Image logoImage;
        Image menuBoxImage;
        Image logo1Image;
        Image manLogoImage;
        Image gameOverImage;
        Image winImage;
        Image manImage;
        Image loadingAImage;
        Image loadingBImage;

        /**
         * Item i maps to state 30 + i, so reordering these changes what each item does.
         */
        String[] continueMenu = {"Continue Game", "New Game", "Main menu", "Exit"};
        /**
         * Item i maps to state 10 + i. Entries 0 and 2 are rewritten at run time: GameCanvas sets
         * entry 0 to "Continue Game" or "new game", and state 12 swaps entry 2 between "Sound ON"
         * and "Sound OFF".
         */
        String[] mainMenu = {"Start Game", "Instructions", "Sound ON", "Top Score", "Global Scorecard", "Exit"};
        String[] retrievalText = new String[]
        {
            "Retrieval of Global", "Scorecard will depend", "on carrier networks", "and handset compatibility"
        };
        /**
         * The index matches levelCursor and the three level branches in GameCanvas.resetGame.
         */
        String[] levelNames = new String[]
        {
            "Learning To Fly", "The Great Space Race", "Defending the Deep"
        };
        String[] submitText =
            new String[]
        {
            "Submit your score to", "compete with gamers", "all round the globe.", "(This feature will", "depend on carrier ", "networks and handset", "compatibility.)"
        };
        String[] aboutFasterText = new String[]
        {
            "Faster than the", "eye, stronger", "than Popeye, a", "swig of his", "Coca-Cola and", "boy, can he fly!!"
        };
        String[] aboutWarningText = {
            "In these dark days of", "global warming and", "hazardous waste disposal,", "we need an environmentally", "concerned savior to clean", "our world.A new superhero", "of the times.", "We need Refresh MAN."
        };
        String[] instructionsText = {
            "You can control", "Refresh Man using", "the following keys :", "RIGHT/6 - Move Forward", "LEFT/4 - Move Backward", "UP/2 - Move Upward", "DOWN/8 - Move Downward", "Angels, Aliens, Mermaid", "gives you life tonic.", "Broom gives you bubble", "protection."
        };

        /**
         * Loads all menu images up front; state starts at 0, the loading screen.
         */
        public MenuCanvas()
        {
            String[] funFacts =
            {
                "Did you know that Pufferfish", "is a fatal delicacy?", "Now experience the same", "heart pounding but yet", "deliciously prepared", "menu of games @", "www.gamestudio.example.", "What r u waiting for?", "Get Hooked!"
            };
            loadImages();
        }

        /**
         * One try covers every load, so the first failure skips the rest and leaves those images
         * null; the error is only printed.
         */
        private void loadImages()
        {
            try {
                loadingAImage = Image.createImage("/loadinga.png");
                loadingBImage = Image.createImage("/loadingb.png");
                backgroundImage = Image.createImage("/bg.png");
                logoImage = Image.createImage("/logo.png");
                logo1Image = Image.createImage("/logo1.png");
                manLogoImage = Image.createImage("/logoMan.png");
                manImage = Image.createImage("/man.png");
                menuBoxImage = Image.createImage("/menubox.png");
                panelImage = Image.createImage("/unit/panel.png");
                gameOverImage = Image.createImage("/gameOver.png");
                winImage = Image.createImage("/win.png");
            }
            catch (Exception e)
            {
                System.out.print(e);
            }
        }

        /**
         * Draws each string one below the other, h pixels apart from y. For example, h 10 from y
         * 60 puts the six aboutFasterText lines at 60, 70 … 110.
         */
        private void drawLines(Graphics g, String lines[], int x, int y, int h)
        {
            for (int i = 0; i < lines.length; i++)
            {
                TextRenderer.drawText(g, lines[i], x, y + h * i, Graphics.TOP | Graphics.LEFT);
            }
        }

        /**
         * Runs each tick while step is 0, via refresh. Drawing states repaint the full background
         * first, so nothing from the previous state remains. States 12, 15 and 30–33 draw nothing
         * and only change state or leave the app.
         */
        public final void paint(Graphics g)
        {
            DirectUtils.getDirectGraphics(g);

            switch (state)
            {
                // Loading screen: 78 paints, about 4.7 s at the 60 ms tick, before the title.
                case 0:
                    g.setColor(255, 255, 255);
                    g.fillRect(0, 0, 240, 320);
                    frame++;
                    g.drawImage(loadingBImage, 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                    // the clip shrinks from the bottom as the loading bar fills
                    g.setClip(0, 0, 240, 184 - 2 * frame);
                    // Worked numbers: the clip is 182 px high at frame 1 and 28 px at frame 78, so
                    // loadingAImage, drawn over loadingBImage, shows less of itself on each paint.
                    g.drawImage(loadingAImage, 120, 148, Graphics.HCENTER | Graphics.VCENTER);
                    // Leaving at frame 78 resets frame so the title bob starts from 0.
                    if (frame == 78)
                    {
                        state = 1;
                        frame = 0;
                    }
                    break;
                case 1:
                    // Called on every title paint; any exception is swallowed, so the title still
                    // works without music.
                    try {
                        player.start();
                    }
                    catch (Exception e) {}
                    // frame runs 1..5 then wraps to 0, a six-paint cycle. The logo sits at y 3 for
                    // frames 0–2 and y 5 for frames 3–5, so it bobs every three ticks.
                    frame++;
                    if (frame > 5)
                        frame = 0;
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    if (frame < 3)
                        g.drawImage(manLogoImage, 120, 3, Graphics.HCENTER | Graphics.TOP);
                    else
                        g.drawImage(manLogoImage, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(logoImage, 120, 195, Graphics.HCENTER | Graphics.TOP);
                    break;
                // The main-menu list starts at y 110, with rows 25 px apart (see drawList).
                case 2:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    drawList(g, mainMenu, selection, 110);
                    break;

                case 3:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    drawList(g, continueMenu, selection, 110);
                    break;
                // Reached from main-menu item 0 and from continue-menu items 0 and 1 (via 30 and
                // 31). When GameCanvas was left by its soft key, returnRequested is still true and
                // this branch resumes the game without drawing. Otherwise it shows the story page,
                // and Fire moves on to the level picker.
                case 10:
                    if (gameCanvas.returnRequested)
                    {
                        // Switching step to 1 stops these menu repaints and resumes updateGame.
                        // Positions, score and time are kept because resetGame is not called on
                        // this path.
                        tickTask.step = 1;
                        gameCanvas.returnRequested = false;
                        display.setCurrent(gameCanvas);
                    }
                    else
                    {
                        g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(menuBoxImage, 120, 15, Graphics.HCENTER | Graphics.TOP);
                        g.drawImage(manImage, 18, 24, Graphics.TOP | Graphics.LEFT);
                        drawLines(g, aboutFasterText, 160, 60, 10);
                        drawLines(g, aboutWarningText, 120, 170, 10);
                    }
                    break;

                case 11:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    drawLines(g, instructionsText, 120, 110, 11);
                    break;
                // Toggles the sound flag and its menu label, then returns to the main menu. The
                // repaint shows the new label on the next paint.
                case 12:
                    if (soundOff == 0)
                    {
                        soundOff = 1;
                        mainMenu[2] = "Sound OFF";
                        state = 2;
                        repaint();
                    }
                    else
                    {
                        soundOff = 0;
                        mainMenu[2] = "Sound ON";
                        state = 2;
                        repaint();
                    }
                    break;
                // Top-five table: a header row and five entries 30 px apart from y 100, each with
                // a black rule 20 px below its text, in columns at x 35, 90 and 180.
                case 13:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, (240 / 2), 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, (240 / 2), 5, Graphics.HCENTER | Graphics.TOP);

                    String[] rowOne = {"Top5", "1", "2", "3", "4", "5"};
                    String[] rowTwo = {"Name", scoreTable.names[0], scoreTable.names[1], scoreTable.names[2], scoreTable.names[3], scoreTable.names[4]};
                    String[] rowThree = {"Score", scoreTable.scores[0] + "", scoreTable.scores[1] + "", scoreTable.scores[2] + "", scoreTable.scores[3] + "", scoreTable.scores[4] + ""};
                    for (int i = 0; i < rowTwo.length; ++i) {
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                        g.setColor(255, 255, 255);
                        g.drawString(rowOne[i], (240 / 2) - 85, 100 + (i) * 30, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(rowTwo[i], 90, 100 + (i) * 30, Graphics.HCENTER | Graphics.TOP);
                        g.drawString(rowThree[i], 180, 100 + (i) * 30, Graphics.HCENTER | Graphics.TOP);
                        g.setColor(0, 0, 0);
                        g.drawLine(17, 120 + (i) * 30, (240 / 2) + 100, 120 + (i) * 30);
                    }
                    break;
                // Notice shown before the global scorecard. In keyPressed the left soft key (drawn
                // as Continue) starts the fetch and the right (Back) returns to state 2.
                case 14:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, (240 / 2), 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, (240 / 2), 5, Graphics.HCENTER | Graphics.TOP);
                    drawLines(g, retrievalText, (240 / 2), 110 + 20, 12);
                    TextRenderer.drawText(g, "Back", 200, 260, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Continue", 52, 260, Graphics.TOP | Graphics.LEFT);
                    break;
                // Exit, reached from main-menu item 5, or from continue-menu item 3 via 33. It
                // calls destroyApp and hands over to VSERV_BCI_CLASS_000's showAtEnd.
                case 15:
                    destroyApp(false);
                    new VSERV_BCI_CLASS_000(supertonicMan240.this).showAtEnd();
                    break;
                // Level picker. The list starts 10 px lower than the menus, and levelCursor marks
                // the row.
                case 20:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    drawList(g, levelNames, levelCursor, 120);
                    break;
                case 21:
                    // Full-screen picture after a loss; Fire leads to summary 24.
                    g.drawImage(gameOverImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                // Full-screen picture after the time runs out; Fire leads to summary 25.
                case 22:
                    g.drawImage(winImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    break;
                // Submit prompt. Yes sits over the left soft key (online entry) and No over the
                // right. No opens offline entry only when the score beats one of the top five.
                case 23:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    drawLines(g, submitText, (240 / 2), 110, 12);
                    TextRenderer.drawText(g, "No", 200, 260, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Yes", 52, 260, Graphics.TOP | Graphics.LEFT);
                    break;
                // Loss summary. Each pickup is worth 100, so coinCount 3 shows " X 3 = 300".
                // specialImage is a level image, so this state must be drawn before releaseImages,
                // which Fire in state 24 calls only as it leaves.
                case 24:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(gameCanvas.specialImage, 45 + 20, 90 + 20, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(gameCanvas.broomImage1, 45 + 20, 130 + 20, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    TextRenderer.drawText(g, " X " + gameCanvas.coinCount + " = " + gameCanvas.coinCount * 100, 150, 120, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, " X " + gameCanvas.broomCount + " = " + gameCanvas.broomCount * 100, 150, 160, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Time Bonus = " + gameCanvas.timeBonus, (240 / 2), 195, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Level Score = " + gameCanvas.levelScore, (240 / 2), 205, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Total Score = " + gameCanvas.totalScore, (240 / 2), 215, Graphics.TOP | Graphics.LEFT);
                    break;
                // Win summary with the same layout as 24. From here Fire either starts the next
                // level or, after the last one, goes to the submit prompt.
                case 25:
                    g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(menuBoxImage, 120, 20, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(panelImage, 0, 286, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(logo1Image, 120, 5, Graphics.HCENTER | Graphics.TOP);
                    g.drawImage(gameCanvas.specialImage, 45 + 20, 90 + 20, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(gameCanvas.broomImage1, 45 + 20, 130 + 20, Graphics.TOP | Graphics.LEFT);
                    g.setColor(255, 255, 255);
                    TextRenderer.drawText(g, " X " + gameCanvas.coinCount + " = " + gameCanvas.coinCount * 100, 150, 120, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, " X " + gameCanvas.broomCount + " = " + gameCanvas.broomCount * 100, 150, 160, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Time Bonus = " + gameCanvas.timeBonus, (240 / 2), 195, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Level Score = " + gameCanvas.levelScore, (240 / 2), 205, Graphics.TOP | Graphics.LEFT);
                    TextRenderer.drawText(g, "Total Score = " + gameCanvas.totalScore, (240 / 2), 215, Graphics.TOP | Graphics.LEFT);
                    break;
                // Continue Game: on the next paint, state 10 resumes the game if returnRequested
                // is set.
                case 30:
                    state = 10;
                    break;
                // New Game: clearing returnRequested makes state 10 show the story page instead of
                // resuming.
                case 31:
                    gameCanvas.returnRequested = false;
                    state = 10;
                    break;
                // Main menu, with the cursor back on its first item.
                case 32:
                    selection = 0;
                    state = 2;
                    break;
                // Exit goes through state 15 on the next paint.
                case 33:
                    state = 15;
                    break;
            }
        }

        /**
         * Maps keys to cursor moves and actions for the current state, swallowing any exception.
         * Up and down wrap in both menus, stay within 0..1 for pauseCursor, and wrap within
         * 0..scoreTable.count in the level picker.
         */
        public final void keyPressed(int key)
        {
            try {
                switch (getGameAction(key))
                {
                    case UP:
                    case KEY_NUM2:
                    {
                        // Up from item 0 jumps to the last item: 0 + (6 − 1) = 5 in the main menu.
                        if (state == 2)
                        {
                            if (selection <= 0)
                                selection += mainMenu.length - 1;
                            else
                                selection--;
                        }
                        else if (state == 3)
                        {
                            if (selection <= 0)
                                selection += continueMenu.length - 1;
                            else
                                selection--;
                        }
                        else if (state == 10)
                        {
                            if (pauseCursor == 1)
                                pauseCursor--;
                        }
                        else if (state == 20)
                        {
                            // Only levels up to scoreTable.count can be chosen. With count 1, up
                            // from 0 gives 1 and down from 1 gives 0.
                            if (levelCursor <= 0)
                                levelCursor += scoreTable.count;
                            else
                                levelCursor--;
                        }
                        break;
                    }
                    case DOWN:
                    case KEY_NUM8:
                    {
                        if (state == 2)
                        {
                            if (selection >= mainMenu.length - 1)
                                selection = 0;
                            else
                                selection++;
                        }
                        else if (state == 3)
                        {
                            if (selection >= continueMenu.length - 1)
                                selection = 0;
                            else
                                selection++;
                        }
                        else if (state == 10)
                        {
                            if (pauseCursor == 0)
                                pauseCursor++;
                        }
                        else if (state == 20)
                        {
                            if (levelCursor >= scoreTable.count)
                                levelCursor = 0;
                            else
                                levelCursor++;
                        }

                        break;
                    }
                    // Fire shares handleFire with the left soft key, which falls back to it below.
                    case FIRE:
                    case KEY_NUM5:
                        handleFire();
                        break;
                    // Any other action, including LEFT and RIGHT, lands here; the raw soft-key
                    // codes are then tested.
                    default: {
                        // -6 is the left soft key, -7 the right soft key
                        if (key == -6 && state == 14)
                        {
                            try {
                                // globalScoreForm counts up from state 1 and fetches at 10, and
                                // step 2 is what makes the timer tick it.
                                globalScoreForm.state = 1;
                                tickTask.step = 2;
                                display.setCurrent(globalScoreForm);
                            }
                            catch (Exception e) {}
                        }
                        else if (key == -6 && state == 23)
                        {
                            // With online true, the entry form's OK goes on to submitResultForm
                            // after recording the score locally.
                            submitForm.online = true;
                            display.setCurrent(submitForm);
                        }
                        else if (key == -6)
                            handleFire();

                        if (key == -7 && state == 14)
                            state = 2;
                        else if (key == -7 && state == 23)
                        {
                            // No comes here. If every top-five score is at least totalScore, the
                            // run would not enter the table, so no form is shown; a tie does not
                            // enter either. Otherwise the form records the name locally only.
                            if (scoreTable.scores[0] >= gameCanvas.totalScore && scoreTable.scores[1] >= gameCanvas.totalScore && scoreTable.scores[2] >= gameCanvas.totalScore && scoreTable.scores[3] >= gameCanvas.totalScore && scoreTable.scores[4] >= gameCanvas.totalScore)
                            {
                                state = 2;
                            }
                            else
                            {
                                submitForm.online = false;
                                display.setCurrent(submitForm);
                            }
                            break;
                        }
                    }
                }
            }
            catch (Exception e) {}
        }

        /**
         * Advances the state on Fire, the centre key or the left soft key. States it does not
         * list, such as 0, 14 and 23, ignore it.
         */
        private void handleFire() {
            switch (state)
            {
                // Leaving the title stops the intro music.
                case 1:
                    try {
                        player.stop();
                    }
                    catch (Exception e) {}
                    state = 2;
                    break;
                case 2:
                    // For example, selection 3 (Top Score) gives state 13.
                    state = 10 + selection;
                    break;
                case 3:
                    // For example, selection 1 (New Game) gives state 31.
                    state = 30 + selection;
                    break;
                case 10:
                    state = 20;
                    break;
                case 11:
                    state = 2;
                    break;
                case 20:
                    // A start from the picker is the only place totalScore returns to 0. resetGame
                    // keeps it, so scores add up across levels played in a row.
                    gameCanvas.resetGame();
                    gameCanvas.totalScore = 0;
                    // Cleared so that a later visit to state 10 shows the story page rather than
                    // resuming.
                    gameCanvas.returnRequested = false;
                    tickTask.step = 1;
                    display.setCurrent(gameCanvas);
                    break;

                case 13:
                    state = 2;
                    break;

                case 21:
                    state = 24;
                    break;

                case 22:
                    state = 25;
                    break;

                case 24:
                    // The finished run's level images and sizes are dropped before the submit
                    // prompt. The next start from state 20 reloads them through resetGame.
                    gameCanvas.releaseImages();
                    state = 23;
                    break;
                case 25:
                    // levelCursor 2 is the last level. Earlier levels advance and, when the new
                    // level passes scoreTable.count, raise count and save it; for example,
                    // finishing level 0 with count 0 makes levelCursor and count both 1.
                    if (levelCursor != 2)
                    {
                        levelCursor++;
                        if ((levelCursor) > (scoreTable.count)) {
                            scoreTable.count = levelCursor;
                            scoreTable.save();
                        }
                        // resetGame reads the new levelCursor, so it must follow the increment;
                        // totalScore carries over.
                        gameCanvas.resetGame();
                        tickTask.step = 1;
                        display.setCurrent(gameCanvas);
                    }
                    else
                        state = 23;
                    break;
            }
        }

        /**
         * Draws every item 25 px apart from y. The selected item is drawn with
         * TextRenderer.selectedImage and the rest with normalImage; from y 110 the six main-menu
         * rows sit at 110 to 235.
         */
        private void drawList(Graphics g, String items[], int selected, int y)
        {
            for (int i = 0; i < items.length; ++i) {
                if (i == selected) {
                    TextRenderer.drawText(g, items[i], 120, y + 25 * i, Graphics.TOP | Graphics.LEFT, 0, TextRenderer.selectedImage);
                }
                else {
                    TextRenderer.drawText(g, items[i], 120, y + 25 * i, Graphics.TOP | Graphics.LEFT, 0, TextRenderer.normalImage);
                }
            }
        }

        /**
         * Called by TickTask at step 0. repaint only queues the paint, which runs later on the UI
         * thread.
         */
        final void refresh() { repaint(); }
    }

    /**
     * Form that ends a run, with fields for name, email and country. OK with a non-empty name
     * inserts the score into the local top five, stores the three fields in scoreTable.saved and
     * then either starts online submission or returns to the main menu. Cancel returns without
     * recording anything.
     */
    final class ScoreEntryForm extends Form implements CommandListener
    {
        private Command cancelCommand;
        private Command okCommand;

        /**
         * The rest of scoreTable.saved still to be split while the constructor reads it.
         */
        private String savedEntry;

        private String[] parts;

        private TextField nameField;
        private TextField emailField;
        private TextField countryField;

        /**
         * Read by ScoreSubmitForm for the request and its summary text. It is set from the saved
         * entry at construction and from the field on each OK.
         */
        String email;
        String country;

        String name;

        /**
         * Score captured on OK and passed to submitResultForm.begin.
         */
        int points;

        /**
         * Set by the menu just before it shows the form: true after Yes (submit online), false
         * after No.
         */
        boolean online;

        ScoreEntryForm() {

            super("Submit your score");

            parts = new String[4];
            okCommand = new Command("OK", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);

            // Maximum lengths are 15, 30 and 15 characters.
            nameField = new TextField("Your name:", "", 15, TextField.ANY);
            emailField = new TextField("Email:", "", 30, TextField.ANY);
            countryField = new TextField("Country:", "", 15, TextField.ANY);

            // The saved entry is read only here. The fields start with the last recorded entry and
            // then keep whatever is typed, because this one form object is reused for every run.
            if ((scoreTable.saved != null) && (scoreTable.saved != ""))
            {
                // saved holds "name::email::country::"
                savedEntry = scoreTable.saved;
                int i = 0;

                // parts has room for four fields; the saved form "name::email::country::" yields
                // three. A field that holds "::" itself yields more, and those past the fourth are
                // not read.
                while (i < parts.length && savedEntry.indexOf("::") != -1)
                {
                    // parts[i] takes the text before the next "::" and savedEntry keeps the rest.
                    // For "Ann::x::UK::" the loop yields Ann, x and UK and stops with savedEntry
                    // empty.
                    parts[i] = savedEntry.substring(0, savedEntry.indexOf("::"));
                    savedEntry = savedEntry.substring(savedEntry.indexOf("::") + 2);
                    ++i;
                }
                nameField.setString(parts[0]);
                emailField.setString(parts[1]);
                email = parts[1];
                countryField.setString(parts[2]);
                country = parts[2];
            }

            addCommand(okCommand);
            addCommand(cancelCommand);
            append(nameField);
            append(emailField);
            append(countryField);
            setCommandListener(this);
        }

        /**
         * Finds the first slot whose score is below totalScore, moves that slot and the ones after
         * it down one place (the last entry falls off) and writes the new score and name there. A
         * score no higher than all five changes nothing. Each swap exchanges slot i with slot j+1,
         * so slot i ends up holding the old last entry, which is then overwritten. For example,
         * scores 5,4,3,2,1 with a total of 6 become 6,5,4,3,2.
         */
        private void insertScore()
        {
            for (int i = 0; i < scoreTable.scores.length; ++i)
            {
                if (scoreTable.scores[i] < gameCanvas.totalScore)
                {
                    for (int j = i; j < scoreTable.scores.length - 1; ++j)
                    {
                        int tmp1 = scoreTable.scores[j + 1];
                        String tmp2 = scoreTable.names[j + 1];
                        scoreTable.scores[j + 1] = scoreTable.scores[i];
                        scoreTable.names[j + 1] = scoreTable.names[i];
                        scoreTable.scores[i] = tmp1;
                        scoreTable.names[i] = tmp2;
                    }
                    scoreTable.scores[i] = gameCanvas.totalScore;
                    scoreTable.names[i] = name;
                    break;
                }
            }
        }

        public final void commandAction(Command c, Displayable s)
        {
            if (c == okCommand)
            {
                // An empty name keeps the form open with no message.
                if (nameField.getString().length() == 0)
                {
                    return;
                }

                // The score and fields are captured before insertScore runs, because it writes
                // name into the table.
                points = gameCanvas.totalScore;
                name = nameField.getString();
                email = emailField.getString();
                country = countryField.getString();

                insertScore();
                // Uses the same "::"-terminated layout that the constructor splits.
                scoreTable.saved = name + "::" + email + "::" + country + "::";
                scoreTable.save();

                if (online)
                {
                    // Step 3 makes the timer tick submitResultForm, and begin fills in its summary
                    // and OK command.
                    tickTask.step = 3;
                    submitResultForm.begin(points, name);
                    display.setCurrent(submitResultForm);
                }

                else
                {
                    // The menu was showing with step 0 before this form opened, so it resumes
                    // repainting as it is.
                    menuCanvas.state = 2;
                    display.setCurrent(menuCanvas);
                }

            }

            else if (c == cancelCommand)
            {
                menuCanvas.state = 2;

                display.setCurrent(menuCanvas);
            }
        }
    }

    /**
     * Shows the entry about to be sent and, once OK is pressed, sends it as an HTTP request from
     * the timer thread. begin fills the form, OK starts state counting from 1, and tick calls
     * submit when the count reaches 10. Success or Cancel returns to the menu with step 0, and a
     * failure offers Try Again.
     */
    final class ScoreSubmitForm extends Form implements CommandListener
    {

        private Command cancelCommand;
        private Command okCommand;
        private Command retryCommand;

        private String playerName;

        private int points;

        /**
         * Counts OK or Try Again presses since begin or the last failure. Only the first press
         * acts, so repeated presses cannot start extra requests.
         */
        private int submitCount;

        /**
         * 0 is idle. From 1 it counts ticks, and submit runs at 10, nine ticks (about 540 ms)
         * after the press. It keeps counting past 10 while step stays 3, so submit is not
         * repeated.
         */
        public int state;

        ScoreSubmitForm()
        {
            super("Submit Points");

            okCommand = new Command("OK", Command.SCREEN, 1);
            retryCommand = new Command("Try Again", Command.SCREEN, 1);
            cancelCommand = new Command("Cancel", Command.CANCEL, 1);

            // Only Cancel is present at first; begin adds OK, and a failure swaps OK for Try
            // Again.
            addCommand(cancelCommand);

            setCommandListener(this);
        }

        /**
         * Called by TickTask at step 3. The wait text appended on OK stays on screen for several
         * ticks before submit, which blocks the timer thread until the connection returns.
         */
        final void tick()
        {
            if (state > 0)
            {
                ++state;
            }

            if (state == 10)
            {
                submit();
            }
        }

        // percent-encodes a value for use in a URL query
        private String encodeParameter(String value) throws UnsupportedEncodingException
        {
            if (value == null)
                return "null";
            // Each UTF-8 byte is handled on its own: letters, digits, '_', '-' and '.' pass
            // through, and every other byte becomes %XX in upper-case hex. For example, "a+b"
            // gives "a%2Bb", and a null value becomes the text "null".
            byte[] bytes = value.getBytes("UTF-8");
            StringBuffer out = new StringBuffer();
            for (int i = 0; i < bytes.length; i++)
            {
                // Masking with 0xFF turns Java's signed byte into 0–255, so both hex lookups stay
                // in range.
                int ch = bytes[i] & 0xFF;
                if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '_' || ch == '-' || ch == '.')
                {
                    out.append((char) ch);
                }
                else
                {
                    out.append('%');
                    out.append("0123456789ABCDEF".charAt(ch >> 4));
                    out.append("0123456789ABCDEF".charAt(ch & 0x0F));
                }
            }
            return out.toString();
        }

        private void submit()
        {
            HttpConnection hpc = null;
            try {

                // Spaces in the name become '_' before encoding; points is a plain int and needs
                // no encoding. email and country come from submitForm as they were last set there.
                String url = "http://www.gamestudio.example/backend/scoresubmission.asp?game=RefreshMan&name=" + encodeParameter(playerName.replace(' ', '_')) + "&score=" + points + "&series=N240_320" + "&email=" + encodeParameter(submitForm.email) + "&country=" + encodeParameter(submitForm.country);

                hpc = (HttpConnection) Connector.open(url);
                // getResponseCode makes the request go out and blocks until a reply arrives.
                hpc.getResponseCode();
                // On success the form is emptied and OK and Try Again are removed, so the next
                // begin starts from a form holding only Cancel.
                while (size() > 0)
                    delete(size() - 1);

                removeCommand(okCommand);
                removeCommand(retryCommand);

                // Step 0 stops tick and resumes menu repaints.
                menuCanvas.state = 2;
                tickTask.step = 0;

                display.setCurrent(menuCanvas);
            }

            catch (Exception e)
            {
                e.printStackTrace();

                // A failure replaces OK with Try Again and resets submitCount so the next press is
                // accepted; the form then holds only the failure text.
                removeCommand(okCommand);
                addCommand(retryCommand);

                while (size() >= 1)
                {
                    delete(size() - 1);
                }

                submitCount = 0;

                append("Connection Failed\n");
            }
            finally
            {
                // Closing is attempted on every path, and a close error is ignored.
                try {
                    if (hpc != null)
                        hpc.close();
                }
                catch (IOException e) {}
            }
        }

        public final void commandAction(Command c, Displayable s)
        {
            if (c == cancelCommand)
            {
                // Cancel undoes everything that begin and a failure added, leaving only Cancel for
                // the next begin.
                while (size() > 0)
                {
                    delete(size() - 1);
                }

                removeCommand(okCommand);
                removeCommand(retryCommand);

                submitCount = 0;
                menuCanvas.state = 2;
                tickTask.step = 0;

                display.setCurrent(menuCanvas);
            }
            else if (c == okCommand)
            {
                // Setting state to 1 restarts the tick count, so submit follows nine ticks later.
                ++submitCount;

                if (submitCount == 1)
                {
                    state = 1;
                    append("Submiting your score please wait...");
                }
            }
            else if (c == retryCommand)
            {
                ++submitCount;
                if (submitCount == 1)
                {
                    state = 1;
                    // Keeps the first item, the failure text, and appends the wait message after
                    // it.
                    while (size() > 1)
                    {
                        delete(size() - 1);
                    }
                    append("Submiting your score please wait...");
                }
            }
        }

        /**
         * Prepares a new submission: it resets both counters, shows name, email, country and
         * score, and adds OK. The network call waits for OK. It appends to the items already
         * present, which after a success or Cancel is an empty form.
         */
        final void begin(int p, String n)
        {
            points = p;

            state = 0;
            submitCount = 0;

            playerName = n;

            append("Name: " + n + "\nEmail: " + submitForm.email + "\nContrystr: " + submitForm.country + "\nScore: " + points + "\n");
            addCommand(okCommand);
        }
    }

    /**
     * Fetches and lists the top ten online scores. The menu sets state 1 and step 2. tick then
     * shows a wait message at state 1 and calls fetch at 10, which either fills the form through
     * parse and sets state 0, or shows an alert and returns to the menu.
     */
    final class GlobalScoreForm extends Form implements CommandListener
    {
        private Command backCommand;
        private Alert errorAlert;
        /**
         * Rows of [name, score] strings filled by parse; 11 rows are allocated for each fetch.
         */
        private String[][] scores;
        /**
         * The response body, one char per byte.
         */
        private String raw;
        /**
         * 0 is idle; 1 to 10 count ticks before the fetch.
         */
        int state;

        GlobalScoreForm()
        {
            super("Global Scorecard");

            backCommand = new Command("Back", Command.BACK, 1);
            errorAlert = new Alert("Connection Error");
            errorAlert.setString("Couldn't retrieve data from the server.");
            errorAlert.setType(AlertType.ERROR);
            // The alert shows for 3000 ms before the display moves on to the menu.
            errorAlert.setTimeout(3000);

            // backCommand is added only after a successful parse, so the form has no command while
            // waiting.
            setCommandListener(this);
        }

        /**
         * The fetch check comes first, so at state 10 the fetch runs, and a successful parse sets
         * state 0, which stops the increment below. The wait text is appended once, on the tick
         * where state is 1.
         */
        public final void tick()
        {
            if (state == 10)
                fetch();

            if (state == 1)
                append("Please wait while retrieving online scores...");

            if (state > 0)
                ++state;
        }

        private void fetch()
        {
            HttpConnection c = null;
            InputStream s = null;
            try {
                // New arrays and an empty body for each fetch, so a previous fetch leaves nothing
                // behind.
                scores = new String[11][2];
                raw = "";

                String url = "http://www.gamestudio.example/backend/globalhighscore.asp?game=RefreshMan&series=N240_320&top=10";
                s = (c = (HttpConnection) Connector.open(url)).openInputStream();
                c.getType();
                // When the server sends a length, the body is read in full into one array;
                // otherwise it is read byte by byte until -1. Each byte becomes one char, so only
                // ASCII text arrives unchanged.
                int len = (int) c.getLength();
                c.getResponseCode();
                if (len > 0)
                {
                    byte[] data = new byte[len];
                    new DataInputStream(s).readFully(data);

                    for (int i = 0; i < data.length; ++i)
                    {
                        raw += (char) data[i];
                    }
                }
                else
                {
                    int ch;
                    while ((ch = s.read()) != -1)
                    {
                        raw += (char) ch;
                    }
                }

                // parse runs on the timer thread and fills the form directly.
                parse();
            }
            catch (Exception e)
            {
                // A failure returns to the main menu with step 0; the alert is shown first, then
                // menuCanvas.
                menuCanvas.state = 2;
                tickTask.step = 0;
                display.setCurrent(errorAlert, menuCanvas);
                // Emptying the form drops the wait message, so the next visit starts blank.
                while (size() > 0)
                    delete(size() - 1);
                e.printStackTrace();
            }
            finally
            {
                try {
                    if (s != null)
                        s.close();
                    if (c != null)
                        c.close();
                }
                catch (IOException e) {}
            }
        }

        // the response is a list of "name~~score~~" pairs
        private void parse() {
            try {
                // Removes the wait message that tick appended.
                delete(0);
                // i is the row and k the column (0 name, 1 score). Each "~~" switches column, and
                // after a score it starts a new row. For example, "Ann~~900~~Bob~~800~~" fills
                // rows 0 and 1 and leaves row 2 with an empty name and no score, which is not
                // listed. The scores array has room for 11 rows.
                int i = 0, j, k = 0;
                // Row 0's name starts empty. Other cells are set to "" only when a separator moves
                // to them, so cells never reached stay null.
                scores[0][0] = "";
                for (j = 0; j < raw.length(); ++j)
                {
                    if ((raw.charAt(j) == '~') && (raw.charAt(j + 1) == '~')) {

                        if (k == 1)
                        {
                            ++i;
                            k = 0;
                        }
                        else {
                            ++k;
                        }
                        scores[i][k] = "";
                        ++j;
                    }
                    else {
                        // Any other character is appended to the current cell.
                        scores[i][k] += raw.charAt(j);
                    }
                }
                try {
                    while (size() > 0)
                        delete(size() - 1);
                    append("Top 10 scores\n");
                    for (i = 0; i < 10; ++i)
                    {
                        // Lists a row when its name is set and either the name is non-empty or a
                        // score exists. Numbering follows the row index, so the list runs 1 to 10.
                        if (scores[i][0] != null && (scores[i][0].length() != 0 || scores[i][1] != null))
                        {
                            append("" + (i + 1) + ". " + scores[i][0] + " - " + scores[i][1] + "\n");
                        }
                    }
                }
                catch (Exception e)
                {e.printStackTrace();}
                // Back is added and state reset only on this path. The inner catch lets an error
                // while listing still reach here.
                addCommand(backCommand);
                state = 0;
            }
            catch (Exception e) {}
        }

        public final void commandAction(Command c, Displayable s)
        {
            // Back clears the list and removes itself, leaving the empty, command-less form that
            // the next visit expects.
            if (c == backCommand) {
                menuCanvas.state = 2;
                tickTask.step = 0;
                display.setCurrent(menuCanvas);
                while (size() > 0)
                    delete(size() - 1);

                removeCommand(backCommand);
            }
        }
    }

    /**
     * Plays one timed level. The man moves in four directions, four obstacle slots scroll in from
     * the right, and pickups or hazards change energy, invincibility and counts. updateGame (timer
     * step 1) moves everything, counts down timeLeft and decides a win. paint draws each frame and
     * calls updateObstacles, which handles collisions, shots and a loss. Level-specific images,
     * speeds and sizes come from resetGame, keyed by menuCanvas.levelCursor, and a run ends by
     * setting the menu to state 21 or 22.
     */
    final class GameCanvas extends FullCanvas
    {

        Image electricityImage, bird2Image, qipao1Image, qipao2Image;

        /**
         * Both are set once, when the level ends, and shown on the summary pages.
         */
        int levelScore;
        int timeBonus;
        /**
         * Energy pickups taken while energy was below full; each is worth 100 points.
         */
        int coinCount;
        /**
         * Brooms taken; each is worth 100 points.
         */
        int broomCount;
        int invincibleTimer;
        /**
         * Counts ticks of the hit animation from 1. updateGame ends it at 15, and paint swaps the
         * image at 7–8.
         */
        int hitTimer;
        /**
         * Per-tick movement of the shot: one tenth of the distance from the man to the shooter at
         * the moment it fired.
         */
        int stepX;
        int stepY;
        int shotX;
        int shotY;
        /**
         * The man's movement per tick in pixels, 4 or 5 depending on the level; backgrounds and
         * obstacles use their own speeds.
         */
        int scrollSpeed;
        /**
         * Left edges of up to three decorative layers, scrolled by updateGame on levels 0 and 2.
         * Level 1 leaves bgX1 at 0.
         */
        int bgX1;
        int bgX2;
        int bgX3;
        /**
         * Scratch value for spawnObstacle's random picks.
         */
        int roll;
        /**
         * 0 forward, 1 up, 2 down, 3 shocked by a shot, 4 hit by a hazard, 5 invincible after a
         * broom. States 3 and 4 block the movement keys and further damage.
         */
        int manState;
        /**
         * Runs 0 to 6. Frames 0–3 show the first image of each two-image animation and frames 4–6
         * the second.
         */
        int animFrame;
        int manX;
        int manY;
        /**
         * 0 still, 1 up, 2 down, 3 right, 4 left. It persists between ticks, so the man keeps
         * moving until another key or a hit changes it.
         */
        int moveDirection;
        /**
         * 0 to 60 in steps of 10, drawn as a bar at 1 px per point; six hits from full end the
         * level.
         */
        int energy;
        /**
         * Ticks left, starting at 1000; reaching 0 wins the level.
         */
        int timeLeft;

        Image timeBgImage;
        Image timeImage;
        Image specialImage;
        Image broomImage1;
        Image wuDi1Image, wuDi2Image;
        Image dianJiImage, dianTouImage;
        Image reef1Image, reef2Image, reef3Image;

        Image backgroundImage;
        Image man1Image, man2Image;
        Image manUp1Image, manUp2Image;
        Image manDown1Image, manDown2Image;
        Image manHeadImage;
        Image energyImage, bird1Image, broomImage, cycleImage, reamerImage, tvImage, cloudImage;

        int lastLane = 10;
        /**
         * Chooses which image level 0 draws for its third layer; re-rolled each time that layer
         * wraps.
         */
        int cloudSide;
        /**
         * Sum of the level scores since the last start from the level picker.
         */
        int totalScore;
        /**
         * Four slots indexed together by type, x, y and speed. obstacleSizes is per type and is
         * replaced for each level.
         */
        int obstacleSizes[], obstacleTypes[], obstacleX[], obstacleY[], obstacleSpeed[];

        Image[] digitImages = new Image[10];

        Random random;

        Player ding1Player, ding2Player, ding3Player, shockPlayer;

        /**
         * Set when the left soft key leaves the game, so menu state 10 resumes instead of starting
         * over.
         */
        boolean returnRequested;
        /**
         * Toggled by the right soft key. updateGame does nothing while it is set, and paint shows
         * only the banner.
         */
        boolean paused;
        boolean lost;
        boolean won;
        boolean shotFlying;
        /**
         * Blocks a new shot until the shooter that fired collides with the man or leaves the
         * screen; together with shotFlying this allows only one shot at a time.
         */
        boolean shotHit;
        /**
         * Both start locked in resetGame, so neither pickup can spawn until updateGame's countdown
         * clears it.
         */
        boolean broomLocked;
        boolean energyLocked;

        /**
         * Creates the four obstacle slots, realizes the four sounds and loads the images shared by
         * all levels. obstacleSizes and the level images wait for resetGame.
         */
        GameCanvas()
        {

            obstacleTypes = new int[4];
            obstacleX = new int[4];
            obstacleY = new int[4];
            obstacleSpeed = new int[4];
            random = new Random();

            try {
                ding1Player = Manager.createPlayer(getClass().getResourceAsStream("/ding.mid"), "audio/midi");
                ding1Player.realize();

                ding2Player = Manager.createPlayer(getClass().getResourceAsStream("/ding2.mid"), "audio/midi");
                ding2Player.realize();
                ding3Player = Manager.createPlayer(getClass().getResourceAsStream("/ding3.mid"), "audio/midi");
                ding3Player.realize();
                shockPlayer = Manager.createPlayer(getClass().getResourceAsStream("/shock.mid"), "audio/midi");
                shockPlayer.realize();
            }
            catch (IOException ex)
            {System.out.println(ex);}
            catch (MediaException me)
            {me.printStackTrace();}

            loadImages();
        }

        /**
         * Loads the chosen level's images, speeds and obstacle sizes. It then resets energy, time,
         * position, pickup counts and locks, and places all four obstacles off the right edge.
         * totalScore is left as it is.
         */
        final void resetGame()
        {
            try {
                if (menuCanvas.levelCursor == 0)
                {

                    backgroundImage = Image.createImage("/gameBG.png");
                    energyImage = Image.createImage("/Angel.png");
                    bird1Image = Image.createImage("/bird1.png");
                    broomImage = Image.createImage("/Broom.png");
                    cycleImage = Image.createImage("/cycle.png");
                    reamerImage = Image.createImage("/reamer.png");
                    tvImage = Image.createImage("/tv.png");
                    cloudImage = Image.createImage("/Cloud.png");
                    electricityImage = Image.createImage("/electricity.png");
                    bird2Image = Image.createImage("/bird2.png");
                    reef1Image = Image.createImage("/yun1.png");
                    reef2Image = Image.createImage("/yun2.png");
                    specialImage = Image.createImage("/Angel1.png");

                    // The three layers start spread out at x 10, 100 and 150 so they do not enter
                    // together.
                    scrollSpeed = 4;
                    bgX1 = 10;
                    bgX2 = 100;
                    bgX3 = 150;
                    // Twelve values: indices 0–5 are the widths of obstacle types 0–5 and 6–11
                    // their heights, as read by updateObstacles.
                    obstacleSizes = new int[]
                    {
                        45, 25, 50, 45, 35, 40, 45, 15, 30, 42, 22, 30
                    };
                }
                else if (menuCanvas.levelCursor == 1)
                {
                    backgroundImage = Image.createImage("/sterSky.png");
                    energyImage = Image.createImage("/ET.png");
                    bird1Image = Image.createImage("/bird1.png");
                    broomImage = Image.createImage("/Broom.png");
                    cycleImage = Image.createImage("/Satellite.png");
                    reamerImage = Image.createImage("/reamer.png");
                    tvImage = Image.createImage("/Toilet-bowl.png");
                    electricityImage = Image.createImage("/electricity.png");
                    specialImage = Image.createImage("/ET1.png");
                    // Level 1 leaves bgX2 and bgX3 unchanged; its paint draws only the background.
                    scrollSpeed = 5;
                    bgX1 = 0;
                    obstacleSizes = new int[]
                    {
                        24, 25, 50, 30, 35, 25, 35, 15, 30, 25, 22, 40
                    };
                }
                else if (menuCanvas.levelCursor == 2)
                {
                    backgroundImage = Image.createImage("/sea.png");
                    reef1Image = Image.createImage("/seaReef1.png");
                    reef2Image = Image.createImage("/seaReef2.png");
                    reef3Image = Image.createImage("/seaReef3.png");
                    energyImage = Image.createImage("/Mermaid.png");
                    bird1Image = Image.createImage("/fish.png");
                    broomImage = Image.createImage("/Broom.png");
                    cycleImage = Image.createImage("/snorkel1.png");
                    reamerImage = Image.createImage("/StingrayFish1.png");
                    tvImage = Image.createImage("/banana.png");
                    cloudImage = Image.createImage("/snorkel2.png");
                    electricityImage = Image.createImage("/electricity.png");
                    bird2Image = Image.createImage("/StingrayFish2.png");
                    qipao1Image = Image.createImage("/qipao1.png");
                    qipao2Image = Image.createImage("/qipao2.png");
                    specialImage = Image.createImage("/Mermaid1.png");
                    scrollSpeed = 4;
                    bgX1 = 10;
                    bgX2 = 60;
                    bgX3 = 112;
                    obstacleSizes = new int[]
                    {
                        60, 40, 50, 50, 68, 20, 60, 20, 30, 30, 30, 15
                    };
                }
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
            coinCount = 0;
            broomCount = 0;
            won = false;
            lost = false;
            energyLocked = true;
            broomLocked = true;
            shotFlying = false;
            shotHit = false;
            manState = 0;
            moveDirection = 0;
            timeLeft = 1000;
            // Energy starts full and the man starts at (10, 88).
            energy = 60;
            manY = 88;
            manX = 10;
            // Spawns each slot and then pushes it off screen: slot i starts at 240 + 40i plus
            // 0–19, so slot 2 begins between 320 and 339.
            for (int i = 0; i < 4; i++)
            {
                spawnObstacle(i);

                obstacleX[i] = (i * 40) + Math.abs(random.nextInt() % 20) + 240;
            }
            // Math.abs of a remainder by 2 gives 0 or 1.
            cloudSide = Math.abs(random.nextInt() % 2);
        }

        /**
         * Also drops obstacleSizes, so resetGame must run before the next updateObstacles. The
         * menu's state 20 and 25 paths both call it before showing this canvas.
         */
        final void releaseImages()
        {
            backgroundImage = null;
            energyImage = null;
            bird1Image = null;
            broomImage = null;
            cycleImage = null;
            reamerImage = null;
            tvImage = null;
            cloudImage = null;
            electricityImage = null;
            bird2Image = null;
            qipao1Image = null;
            qipao2Image = null;
            obstacleSizes = null;
            reef1Image = null;
            reef2Image = null;
            reef3Image = null;
            specialImage = null;
        }

        /**
         * Sprites, digits and HUD pieces shared by every level. They share one try, so a failure
         * leaves the later images null and is not reported.
         */
        private void loadImages()
        {
            try {
                man1Image = Image.createImage("/man1.png");
                man2Image = Image.createImage("/man2.png");
                manUp1Image = Image.createImage("/manup1.png");
                manUp2Image = Image.createImage("/manup2.png");
                manDown1Image = Image.createImage("/mandown1.png");
                manDown2Image = Image.createImage("/mandown2.png");
                manHeadImage = Image.createImage("/manhead.png");
                wuDi1Image = Image.createImage("/wuDi1.png");
                wuDi2Image = Image.createImage("/wuDi2.png");
                dianJiImage = Image.createImage("/DianJi.png");
                dianTouImage = Image.createImage("/DianTou.png");
                broomImage1 = Image.createImage("/Broom1.png");
                digitImages[0] = Image.createImage("/unit/0.png");
                digitImages[1] = Image.createImage("/unit/1.png");
                digitImages[2] = Image.createImage("/unit/2.png");
                digitImages[3] = Image.createImage("/unit/3.png");
                digitImages[4] = Image.createImage("/unit/4.png");
                digitImages[5] = Image.createImage("/unit/5.png");
                digitImages[6] = Image.createImage("/unit/6.png");
                digitImages[7] = Image.createImage("/unit/7.png");
                digitImages[8] = Image.createImage("/unit/8.png");
                digitImages[9] = Image.createImage("/unit/9.png");
                timeBgImage = Image.createImage("/unit/timeBg.png");
                timeImage = Image.createImage("/unit/time.png");
            }
            catch (Exception e) {}
        }

        /**
         * Picks a new type, speed and lane for slot i; the caller sets obstacleX. The type range
         * shrinks with the level, 0–6 on level 0, 0–5 on level 1 and 0–4 on level 2, and each
         * range still includes that level's shooter type (6, 3 or 4).
         */
        private void spawnObstacle(int i) {
            roll = Math.abs(random.nextInt() % (7 - menuCanvas.levelCursor));
            // Type 0 (energy) and type 2 (broom) are rationed. A roll of either is allowed only
            // while its lock is false, and the lock then goes true, so further rolls become type 1
            // until updateGame clears the lock again.
            if (roll == 0 && energyLocked == false)
                energyLocked = true;
            else if (roll == 0 && energyLocked == true)
                roll = 1;
            if (roll == 2 && broomLocked == false)
                broomLocked = true;
            else if (roll == 2 && broomLocked == true)
                roll = 1;
            obstacleTypes[i] = roll;
            // Type 1 moves 6 px per tick, type 3 moves 5, type 5 moves 4, and types 0, 2, 4 and 6
            // move 3.
            switch (roll)
            {

                case 1:
                    obstacleSpeed[i] = 6;
                    break;

                case 3:
                    obstacleSpeed[i] = 5;
                    break;

                case 5:
                    obstacleSpeed[i] = 4;
                    break;

                default:
                    obstacleSpeed[i] = 3;
            }
            // Picks one of four lanes and bumps a repeat of the previous lane up by one, so lane 4
            // appears only as a bump. lastLane starts at 10, so the first spawn never bumps.
            roll = Math.abs(random.nextInt() % 4);

            if (roll == lastLane)
            {
                roll += 1;

                if (roll > 5)
                    roll -= 1;
            }
            lastLane = roll;
            int y;
            // Lanes 0–4 give y 30, 85, 140, 195 and 250. For example, a last lane of 2 and a roll
            // of 2 give lane 3, at y 195.
            y = (55 * roll) + 30;
            if (y < 30) {y = 30;}
            if (y >= 250) {y = 250;}
            obstacleY[i] = y;
        }

        /**
         * Box test against the man's hit area, x from manX + 3 to manX + 35 and y from manY + 3 to
         * manY + 20; touching edges count as a hit. For example, with the man at (10, 88), a 45×15
         * box at (40, 100) overlaps.
         */
        private boolean collides(int x, int y, int w, int h) {
            if (y + h < manY + 3 || y > manY + 20 || x + w < manX + 3 || x > manX + 35)
            {
                return false;
            }
            return true;
        }

        /**
         * Value 0 is a pickup, 1 a hazard hit, 2 the loss and 3 a shock from a shot; a
         * MediaException is swallowed.
         */
        private void playSound(int value) {
            try {
                // soundOff 0 means sound plays; the menu toggle sets it to 1 to mute. The intro
                // music in MenuCanvas does not check this flag.
                if (menuCanvas.soundOff != 0)
                    return;

                switch (value)
                {
                    case 0:
                        ding1Player.start();
                        break;

                    case 1:
                        ding2Player.start();
                        break;

                    case 2:
                        ding3Player.start();
                        break;

                    case 3:
                        shockPlayer.start();
                        break;
                }
            }
            catch (MediaException me) {}
        }

        // paint runs this on the UI thread and updateGame runs on the timer thread; both hold the
        // canvas lock so they don't change the same game state at once.
        private synchronized void updateObstacles()
        {
            // Handles at most one collision per call. After it, the slot respawns and the method
            // returns, so later slots wait for the next paint.
            for (int i = 0; i < 4; ++i)
            {
                int type = obstacleTypes[i];
                int x = obstacleX[i];
                int y = obstacleY[i];
                // A shooter (type 6 on level 0, 3 on level 1, 4 on level 2) fires once it is
                // within 80 px to the right of the man, or any distance behind him, provided no
                // shot is out and shotHit is clear.
                if (shotFlying == false && shotHit == false && (((menuCanvas.levelCursor == 0) && (type == 6)) || (menuCanvas.levelCursor == 1 && type == 3) || (menuCanvas.levelCursor == 2 && type == 4))) {
                    if ((x - manX) <= 80)
                    {
                        shotFlying = true; shotHit = true;
                        shotX = x; shotY = y;
                        // Steps are a tenth of the gap, by integer division. A shooter at (200,
                        // 140) and the man at (130, 88) give stepX 7 and stepY 5, so the shot
                        // closes in over about ten ticks. Behind the man the steps turn negative
                        // and the shot moves right.
                        stepX = (shotX - manX) / 10;
                        stepY = (shotY - manY) / 10;
                    }
                }
                // type < 6 excludes type 6, so level 0's shooter never touches the man. In states
                // 3 and 4 nothing collides, so one hit is not counted again on later paints while
                // its animation runs.
                if (type < 6 && collides(x, y, obstacleSizes[type], obstacleSizes[type + 6]) && manState != 4 && manState != 3)
                {
                    if (type == 0)
                    {
                        // At full energy the pickup is used up with no effect and is not counted.
                        if (energy < 60)
                        {
                            energy += 10;
                            coinCount++;
                            playSound(0);
                        }
                    }
                    else if (type == 2)
                    {
                        // Starts the invincibility count that updateGame advances.
                        invincibleTimer = 1;
                        manState = 5;
                        broomCount++;
                        playSound(0);
                    }
                    else
                    {

                        // While invincible, a hazard still disappears but costs nothing.
                        if (manState != 5)
                        {
                            energy -= 10;
                            hitTimer = 1;
                            moveDirection = 0;
                            manState = 4;
                            playSound(1);
                        }
                        // Energy reaching 0 sets lost. updateGame then drops the man and shows
                        // state 21 (gameOverImage), followed by summary state 24, which ends the
                        // run.
                        if (energy == 0) {
                            if (!lost)
                            {
                                lost = true;
                                // timeLeft starts at 1000, so the bonus is the number of ticks
                                // survived. For example, coins 3, brooms 2 and timeLeft 400 give
                                // 300 + 200 + 600 = 1100.
                                timeBonus = 1000 - timeLeft;
                                levelScore = (coinCount * 100) + (broomCount * 100) + timeBonus;
                                totalScore += levelScore;
                                playSound(2);
                            }
                        }

                    }
                    // Touching a level 1 or level 2 shooter also clears shotHit, allowing the next
                    // shot. Level 0's type 6 can clear it only by leaving the screen.
                    if ((menuCanvas.levelCursor == 1) && type == 3)
                    {
                        shotHit = false;
                    }
                    else if ((menuCanvas.levelCursor == 2) && type == 4)
                    {
                        shotHit = false;
                    }
                    spawnObstacle(i);
                    // Respawns nearer than the scroll-off respawn in updateGame: 240 + 80i against
                    // 240 + 120i.
                    obstacleX[i] = 240 + (i * 80);
                    return;
                }
                // The shot is tested as a 25×25 box at (shotX, shotY).
                if (shotFlying && collides(shotX, shotY, 25, 25))
                {
                    shotFlying = false;
                    // A shot that lands while a hit animation runs is used up without effect.
                    if (manState != 4 && manState != 3)
                    {
                        if (manState != 5)
                        {
                            energy -= 10;
                            hitTimer = 1;
                            moveDirection = 0;
                            manState = 3;
                            playSound(3);
                        }

                        if (energy == 0)
                        {
                            if (!lost)
                            {
                                lost = true;
                                timeBonus = 1000 - timeLeft;
                                levelScore = (coinCount * 100) + (broomCount * 100) + timeBonus;
                                totalScore += levelScore;
                                playSound(2);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Draws the background, the man, the shot and the obstacles, then runs the collision pass,
         * and draws the HUD last so it stays on top. After a win or a loss only the background,
         * one fixed image of the man and the HUD are drawn, and collisions stop.
         */
        public final void paint(Graphics g)
        {
            DirectUtils.getDirectGraphics(g);

            // While paused, only the red banner and its text are drawn, and the collision pass is
            // skipped.
            if (paused) {
                g.setColor(0xFF0000);
                g.fillRect(5, 120, 230, 20);
                TextRenderer.drawText(g, "pause", 120, 126, Graphics.TOP | Graphics.LEFT, 0, TextRenderer.normalImage);
                return;
            }
            if (menuCanvas.levelCursor == 0)
            {
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(reef2Image, bgX2, 30, Graphics.LEFT | Graphics.TOP);
                g.drawImage(reef1Image, bgX1, 160, Graphics.LEFT | Graphics.TOP);
                if (cloudSide == 0) {
                    g.drawImage(reef1Image, bgX3, 80, Graphics.LEFT | Graphics.TOP);
                }
                else {
                    g.drawImage(reef2Image, bgX3, 100, Graphics.LEFT | Graphics.TOP);
                }
            }
            else if (menuCanvas.levelCursor == 1)
            {
                g.drawImage(backgroundImage, bgX1, 0, Graphics.LEFT | Graphics.TOP);
            }
            else if (menuCanvas.levelCursor == 2)
            {
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
                g.drawImage(reef1Image, bgX1, 268, Graphics.LEFT | Graphics.TOP);
                g.drawImage(reef2Image, bgX2, 241, Graphics.LEFT | Graphics.TOP);
                g.drawImage(reef3Image, bgX3, 222, Graphics.LEFT | Graphics.TOP);
            }
            // After a win or loss the man is drawn with one fixed image while updateGame moves him
            // off.
            if (won)
            {
                g.drawImage(man1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
            }
            else if (lost)
            {
                g.drawImage(man2Image, manX, manY, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                if (menuCanvas.levelCursor == 2)
                {
                    // qipao1Image and qipao2Image alternate with animFrame, drawn 20 px right of
                    // and 18 px above the man's corner.
                    if (animFrame <= 3)
                    {
                        g.drawImage(qipao1Image, manX + 20, manY - 18, Graphics.LEFT | Graphics.TOP);
                    }
                    else
                    {
                        g.drawImage(qipao2Image, manX + 20, manY - 18, Graphics.LEFT | Graphics.TOP);
                    }
                }
                switch (manState) {
                    case 0:
                        if (animFrame <= 3)
                        {
                            g.drawImage(man1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            g.drawImage(man2Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 1:
                        if (animFrame <= 3)
                        {
                            g.drawImage(manUp1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            g.drawImage(manUp2Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 2:
                        if (animFrame <= 3)
                        {
                            g.drawImage(manDown1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                        }
                        else
                        {
                            g.drawImage(manDown2Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                        }
                        break;

                    case 3:
                        if (manState < 4)
                        {
                            // During hitTimer 7 and 8 the normal image shows: a two-tick flicker
                            // within the 14-tick hit animation.
                            if (hitTimer < 7)
                            {
                                g.drawImage(dianJiImage, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                            else if (hitTimer >= 7 && hitTimer < 9) {
                                g.drawImage(man1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                            else if (hitTimer >= 9) {
                                g.drawImage(dianJiImage, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        break;

                    case 4:
                        if (manState != 3 && manState != 5)
                        {
                            if (hitTimer < 7)
                            {
                                g.drawImage(dianTouImage, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                            else if (hitTimer >= 7 && hitTimer < 9)
                            {
                                g.drawImage(man1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                            else if (hitTimer >= 9)
                            {
                                g.drawImage(dianTouImage, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        break;

                    case 5:
                        if (!(manState == 3 && manState == 5))
                        {
                            if (animFrame <= 3)
                            {
                                g.drawImage(wuDi1Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                            else
                            {
                                g.drawImage(wuDi2Image, manX, manY, Graphics.LEFT | Graphics.TOP);
                            }
                        }
                        break;
                }
                if (shotFlying)
                {
                    g.drawImage(electricityImage, shotX, shotY, Graphics.LEFT | Graphics.TOP);
                }
                for (int i = 0; i < 4; ++i)
                {
                    // Slots still waiting beyond the right edge (x above 240) are not drawn.
                    if (obstacleX[i] <= 240)
                    {
                        switch (obstacleTypes[i])
                        {
                            case 0:
                                g.drawImage(energyImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                break;
                            case 1:
                                if (menuCanvas.levelCursor == 0)
                                {
                                    if (animFrame <= 3)
                                    {
                                        g.drawImage(bird1Image, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                    }
                                    else
                                    {
                                        g.drawImage(bird2Image, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                else
                                {
                                    g.drawImage(bird1Image, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            case 2:
                                g.drawImage(broomImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                break;
                            case 3:
                                if (menuCanvas.levelCursor == 2)
                                {
                                    if (animFrame <= 3)
                                    {
                                        g.drawImage(cycleImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                    }
                                    else
                                    {
                                        g.drawImage(cloudImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                else
                                {
                                    g.drawImage(cycleImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            case 4:
                                if (menuCanvas.levelCursor == 2)
                                {
                                    if (animFrame <= 3)
                                    {
                                        g.drawImage(reamerImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                    }
                                    else
                                    {
                                        g.drawImage(bird2Image, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                                else
                                {
                                    g.drawImage(reamerImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            case 5:
                                g.drawImage(tvImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                break;
                            case 6:
                                g.drawImage(cloudImage, obstacleX[i], obstacleY[i], Graphics.LEFT | Graphics.TOP);
                                break;
                        }
                    }
                }
                updateObstacles();
            }
            g.drawImage(menuCanvas.panelImage, 0, 286, Graphics.LEFT | Graphics.TOP);
            g.drawImage(manHeadImage, 110, 301, Graphics.LEFT | Graphics.TOP);

            g.setColor(255, 0, 19);
            // The bar width equals energy, so full energy (60) fills the 60 px outline and each
            // hit removes 10 px.
            g.fillRoundRect(127, 304, energy, 10, 6, 7);
            g.setColor(0xffffff);
            g.drawRoundRect(127, 304, 60, 10, 6, 7);
            g.setColor(255, 0, 0);

            g.drawImage(timeBgImage, 160, -10, Graphics.LEFT | Graphics.TOP);
            g.drawImage(timeImage, 178, 2, Graphics.LEFT | Graphics.TOP);
            // Shows timeLeft as three digit images at x 210, 216 and 222, padded with zeros: 7
            // shows 007, 57 shows 057 and 345 shows 345.
            if (timeLeft < 10)
            {
                g.drawImage(digitImages[0], 210, 4, Graphics.LEFT | Graphics.TOP);
                g.drawImage(digitImages[0], 216, 4, Graphics.LEFT | Graphics.TOP);
                g.drawImage(digitImages[timeLeft], 222, 4, Graphics.LEFT | Graphics.TOP);
            }
            else if (timeLeft >= 10 && timeLeft < 100)
            {
                String digits = String.valueOf(timeLeft);
                g.drawImage(digitImages[0], 210, 4, Graphics.LEFT | Graphics.TOP);
                g.drawImage(digitImages[Integer.parseInt(digits.substring(0, 1))], 216, 4, Graphics.LEFT | Graphics.TOP);
                g.drawImage(digitImages[Integer.parseInt(digits.substring(1))], 222, 4, Graphics.LEFT | Graphics.TOP);
            }
            else
            {
                String digits = String.valueOf(timeLeft);
                g.drawImage(digitImages[Integer.parseInt(digits.substring(0, 1))], 210, 4, Graphics.LEFT | Graphics.TOP);
                g.drawImage(digitImages[Integer.parseInt(digits.substring(1, 2))], 216, 4, Graphics.LEFT | Graphics.TOP);
                g.drawImage(digitImages[Integer.parseInt(digits.substring(2))], 222, 4, Graphics.LEFT | Graphics.TOP);
            }
        }

        /**
         * Direction keys only set moveDirection, and the sprite state unless invincible;
         * updateGame does the moving. They are ignored after a win or loss and while a hit
         * animation (state 3 or 4) runs. Any exception is swallowed.
         */
        public final void keyPressed(int key)
        {
            try {
                switch (getGameAction(key))
                {
                    case UP:
                    case KEY_NUM2:
                        if (!won && !lost)
                        {
                            if (manState != 3 && manState != 4)
                            {
                                if (manState != 5)
                                {
                                    manState = 1;
                                }

                                moveDirection = 1;
                            }
                        }
                        break;

                    case DOWN:
                    case KEY_NUM8:
                        if (!won && !lost)
                        {
                            if (manState != 3 && manState != 4)
                            {
                                if (manState != 5)
                                {
                                    manState = 2;
                                }
                                moveDirection = 2;
                            }
                        }
                        break;

                    case LEFT:
                    case KEY_NUM4:
                        if (!won && !lost)
                        {
                            if (manState != 3 && manState != 4)
                            {
                                if (manState != 5)
                                {
                                    manState = 0;
                                }
                                moveDirection = 4;
                            }
                        }
                        break;

                    case RIGHT:
                    case KEY_NUM6:
                        if (!won && !lost)
                        {
                            if (manState != 3 && manState != 4)
                            {
                                if (manState != 5)
                                {
                                    manState = 0;
                                }
                                moveDirection = 3;
                            }
                        }
                        break;
                    default: {
                        // -6 is the left soft key, -7 the right soft key
                        if (key == -6)
                        {
                            // Leaves the game as it is and opens the continue menu. Step 0 stops
                            // updateGame, so play stays frozen until menu state 10 resumes it.
                            returnRequested = true;
                            menuCanvas.selection = 0;
                            // Relabels main-menu item 0; it still maps to state 10, which resumes
                            // the game while returnRequested is set.
                            menuCanvas.mainMenu[0] = "Continue Game";
                            menuCanvas.state = 3;
                            tickTask.step = 0;
                            display.setCurrent(menuCanvas);
                        }
                        else if (key == -7) {paused = !paused; repaint();}
                    }
                }
            }
            catch (Exception e) {}
        }

        /**
         * Runs each tick at step 1. It moves the man, advances the timers, animations, background
         * layers, shot and obstacles, counts down the time and repaints; that repaint is what runs
         * the collision pass in paint. After a loss or win it only animates the exit, then sets
         * the menu to state 21 or 22 with step 0.
         */
        final synchronized void updateGame()
        {
            if (paused) {return;}
            if (lost)
            {
                // The man falls 10 px per tick; for example, from y 88 he reaches 208 after 12
                // ticks.
                manY += 10;
                if (manY >= 208)
                {
                    menuCanvas.selection = 0;
                    menuCanvas.mainMenu[0] = "new game";
                    tickTask.step = 0;
                    menuCanvas.state = 21;
                    display.setCurrent(menuCanvas);
                }
            }
            else if (won)
            {
                // The man slides right 10 px per tick until x 176.
                manX += 10;
                if (manX >= 176)
                {
                    menuCanvas.selection = 0;
                    menuCanvas.mainMenu[0] = "new game";
                    tickTask.step = 0;
                    menuCanvas.state = 22;
                    display.setCurrent(menuCanvas);
                }
            }
            else
            {
                // Movement is clamped to x 0–200 and y 20–280.
                switch (moveDirection) {
                    case 1:
                        manY -= scrollSpeed;
                        if (manY <= 20)
                        {
                            manY = 20;
                        }
                        break;

                    case 2:
                        manY += scrollSpeed;
                        if (manY >= 280)
                        {
                            manY = 280;
                        }
                        break;

                    case 3:
                        manX += scrollSpeed;
                        if (manX >= 200)
                        {
                            manX = 200;
                        }
                        break;

                    case 4:
                        manX -= scrollSpeed;
                        if (manX <= 0)
                        {
                            manX = 0;
                        }
                        break;

                    default:
                        break;
                }
                // hitTimer counts 1 to 14, and on reaching 15 it resets together with manState 0,
                // ending the hit after 14 ticks.
                if (hitTimer >= 1) hitTimer += 1;
                if (hitTimer == 15) {hitTimer = 0; manState = 0;}
                // animFrame cycles 0–6, a seven-tick loop shared by every two-image animation.
                animFrame += 1;
                if (animFrame == 7)
                {
                    animFrame = 0;
                }

                // Level 0 layers move 13, 9 and 11 px per tick and re-enter at x 240 once past
                // -196 or -122. The third layer uses the limit that matches the image cloudSide
                // makes paint draw: -196 with reef1Image, as for bgX1, and -122 with reef2Image,
                // as for bgX2.
                if (menuCanvas.levelCursor == 0)
                {
                    bgX1 -= 13;
                    if (bgX1 <= -196)
                    {
                        bgX1 = 240;
                    }
                    bgX2 -= 9;
                    if (bgX2 <= -122)
                    {
                        bgX2 = 240;
                    }
                    bgX3 -= 11;
                    if (cloudSide != 0 && bgX3 <= -122)
                    {
                        bgX3 = 240;
                        cloudSide = Math.abs(random.nextInt() % 2);
                    }
                    else if (cloudSide == 0 && bgX3 <= -196)
                    {
                        bgX3 = 240;
                        cloudSide = Math.abs(random.nextInt() % 2);
                    }
                }
                else if (menuCanvas.levelCursor == 2)
                {
                    // Level 2 layers all move 4 px per tick, each with its own wrap point.
                    bgX1 -= 4;
                    if (bgX1 <= -40)
                    {
                        bgX1 = 240;
                    }

                    bgX2 -= 4;
                    if (bgX2 <= -117)
                    {
                        bgX2 = 240;
                    }
                    bgX3 -= 4;
                    if (bgX3 <= -63)
                    {
                        bgX3 = 240;
                    }
                }
                if (shotFlying)
                {
                    // Moves toward where the man stood when it fired and is dropped once it leaves
                    // the top, bottom, left or right of the field.
                    shotX -= stepX;
                    shotY -= stepY;
                    // The shot leaves the field past -10 on the left or top, at x 240 on the
                    // right, or at y 280 at the bottom.
                    if (shotX <= -10 || shotX >= 240 || shotY >= 280 || shotY <= -10)
                    {
                        shotFlying = false;
                    }
                }
                for (int i = 0; i < 4; ++i) {
                    obstacleX[i] -= obstacleSpeed[i];
                    // A slot at x -60 or less has left the screen; if it was the shooter, shotHit
                    // clears so a new shot can fire. Respawning at 240 + 120i keeps the slots
                    // spaced: slot 3 goes to 600 and, at speed 3, takes 120 ticks to reach the
                    // edge.
                    if (obstacleX[i] <= -60)
                    {
                        if ((menuCanvas.levelCursor == 0 && obstacleTypes[i] == 6) || menuCanvas.levelCursor == 1 && obstacleTypes[i] == 3 || (menuCanvas.levelCursor == 2 && obstacleTypes[i] == 4))
                        {
                            shotHit = false;
                        }
                        spawnObstacle(i);
                        obstacleX[i] = 240 + (i * 120);
                    }
                }
                timeLeft -= 1;

                // Clears energyLocked at timeLeft 945, 756, 567, 378 and 189, and broomLocked at
                // 795, 530 and 265. That caps one level at five energy pickups and three brooms. An
                // unused clearance is not carried over.
                if (timeLeft % 189 == 0)
                {
                    energyLocked = false;
                }
                if (timeLeft % 265 == 0)
                {
                    broomLocked = false;
                }

                // A broom starts invincibleTimer at 1, and invincibility (manState 5) ends when it
                // reaches 81, 80 ticks or about 4.8 s later.
                if (invincibleTimer > 0 && invincibleTimer < 81)
                {
                    invincibleTimer += 1;
                }
                if (invincibleTimer == 81)
                {
                    manState = 0;
                    invincibleTimer = 0;
                }

                // Running out of time sets won and always pays the full 1000 bonus. updateGame
                // then slides the man right into state 22 (winImage) and summary state 25, which
                // unlocks the next level.
                if (!lost)
                {
                    if (timeLeft == 0)
                    {
                        won = true;
                        timeBonus = 1000;
                        levelScore = (coinCount * 100) + (broomCount * 100) + timeBonus;
                        totalScore += levelScore;
                    }
                }
            }
            // Repainting every tick also runs updateObstacles from paint.
            repaint();
        }
    }
}
