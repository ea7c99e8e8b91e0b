import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in-process as the emulator does, presses its keys and commands, and records
 * what a screen draws.
 */
class Phone extends Graphics
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static supertonicMan240 game;

    List<String> texts = new ArrayList<String>();
    List<String> outside = new ArrayList<String>();
    List<Image> images = new ArrayList<Image>();
    List<Integer> imageY = new ArrayList<Integer>();
    int barWidth = -1;

    static supertonicMan240 start() throws Exception
    {
        if (game == null)
        {
            Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "supertonicMan240"});
            game = (supertonicMan240) MIDletBridge.getCurrentMIDlet();
        }
        return game;
    }

    /**
     * Starts the game and passes the title, or brings a running game back to the main menu the
     * way its own screens do.
     */
    static supertonicMan240 menu() throws Exception
    {
        if (game == null)
        {
            start();
            until(() -> game.menuCanvas.state == 1);
            key(FIRE);
        }
        else
        {
            game.tickTask.step = 0;
            game.menuCanvas.state = 2;
            game.menuCanvas.selection = 0;
            game.display.setCurrent(game.menuCanvas);
            settle();
        }
        until(() -> game.menuCanvas.state == 2);
        return game;
    }

    /** Starts level from the main menu through the story and level select screens. */
    static supertonicMan240.GameCanvas play(int level) throws Exception
    {
        menu();
        key(FIRE);
        key(FIRE);
        game.scoreTable.count = Math.max(game.scoreTable.count, level);
        while (game.menuCanvas.levelCursor != level)
            key(DOWN);
        key(FIRE);
        until(() -> game.display.getCurrent() == game.gameCanvas);
        return game.gameCanvas;
    }

    /** Stops the game's ticks, so that only the test's paints move it on. */
    static void freeze() throws Exception
    {
        game.tickTask.step = 0;
        Thread.sleep(100);
    }

    /** Moves every obstacle far off to the right. */
    static void clear()
    {
        for (int i = 0; i < 4; i++)
            game.gameCanvas.obstacleX[i] = 100000;
    }

    /** Clears the field and runs n game ticks. */
    static void ticks(int n)
    {
        clear();
        for (int i = 0; i < n; i++)
            game.gameCanvas.updateGame();
    }

    /** Puts an obstacle of type on the man, the other slots far off, and paints once. */
    static void meet(int type) throws Exception
    {
        supertonicMan240.GameCanvas play = game.gameCanvas;
        clear();
        play.obstacleTypes[0] = type;
        play.obstacleX[0] = play.manX;
        play.obstacleY[0] = play.manY;
        paint(play);
    }

    static DisplayAccess access()
    {
        return MIDletBridge.getMIDletAccess(game).getDisplayAccess();
    }

    /** Waits for the events queued so far, then for those that they queued in turn. */
    static void settle() throws Exception
    {
        for (int round = 0; round < 2; round++)
        {
            CountDownLatch done = new CountDownLatch(1);
            game.display.callSerially(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    static void key(int code) throws Exception
    {
        access().keyPressed(code);
        settle();
    }

    /** Presses the command labelled label on the current screen. */
    static void command(String label) throws Exception
    {
        Displayable screen = game.display.getCurrent();
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector<?>) commands.invoke(screen))
        {
            if (((Command) c).getLabel().equals(label))
            {
                access().commandAction((Command) c, screen);
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    static void until(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Paints screen once and records it. */
    static Phone paint(Canvas screen) throws Exception
    {
        Phone g = new Phone();
        if (screen instanceof supertonicMan240.MenuCanvas)
            ((supertonicMan240.MenuCanvas) screen).paint(g);
        else
            ((supertonicMan240.GameCanvas) screen).paint(g);
        return g;
    }

    public void drawString(String text, int x, int y, int anchor)
    {
        texts.add(text);
        int width = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).stringWidth(text);
        int left = (anchor & HCENTER) != 0 ? x - width / 2 : x;
        if (left < 0 || left + width > 240)
            outside.add(text);
    }

    public void drawImage(Image image, int x, int y, int anchor)
    {
        images.add(image);
        imageY.add(y);
    }

    public void setColor(int rgb) {}
    public void setColor(int red, int green, int blue) {}
    public void setFont(Font font) {}
    public void setClip(int x, int y, int width, int height) {}
    public void fillRect(int x, int y, int width, int height) {}
    public void drawLine(int x1, int y1, int x2, int y2) {}
    public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {}

    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
    {
        barWidth = width;
    }
}
