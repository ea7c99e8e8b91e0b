/*
 * Checks pausing during play and each entry of the menu reached from the game. The right soft key
 * toggles a pause banner that stops the clock, and the left soft key opens a menu whose rows
 * continue, restart through the story, return to the main menu, or exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest
{
    @Test
    public void pauseBannerAndEveryContinueMenuEntry() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        supertonicMan240.GameCanvas play = Phone.play(0);
        Phone.key(Phone.RIGHT_SOFT);
        int frozen = play.timeLeft;
        // The wait gives several ticks a chance to run; the clock must not move while paused.
        Thread.sleep(300);
        assertEquals(frozen, play.timeLeft);
        assertEquals(Arrays.asList("pause"), Phone.paint(play).texts);
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until(() -> play.timeLeft < frozen);

        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Arrays.asList("Continue Game", "New Game", "Main menu", "Exit"), Phone.paint(game.menuCanvas).texts);
        Phone.key(Phone.FIRE);
        Phone.until(() -> game.display.getCurrent() == play);
        assertTrue(play.timeLeft < frozen);

        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until(() -> game.menuCanvas.state == 2);
        // After the main menu is reached from a game, its first row reads Continue Game, and
        // choosing it resumes the same canvas.
        assertEquals("Continue Game", Phone.paint(game.menuCanvas).texts.get(0));
        Phone.key(Phone.FIRE);
        Phone.until(() -> game.display.getCurrent() == play);
        assertTrue(play.timeLeft < frozen);

        Phone.key(Phone.LEFT_SOFT);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // New Game goes through the story screen at state 10 and then to level select at state 20.
        Phone.until(() -> game.menuCanvas.state == 10);
        assertTrue(Phone.paint(game.menuCanvas).texts.contains("We need Refresh MAN."));
        Phone.key(Phone.FIRE);
        assertEquals(20, game.menuCanvas.state);

        Phone.key(Phone.FIRE);
        Phone.until(() -> game.display.getCurrent() == play);
        Phone.key(Phone.LEFT_SOFT);
        // UP wraps from the first row to Exit, which ends the game.
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.until(() -> MIDletBridge.getCurrentMIDlet() != game);
    }
}
