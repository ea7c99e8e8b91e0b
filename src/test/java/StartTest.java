/*
 * Checks that the game opens on a loading screen at state 0, moves to the title at state 1 with
 * music playing and a bobbing logo, and that FIRE goes to the main menu and stops the music.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class StartTest
{
    @Test
    public void loadingThenBobbingTitleWithMusicAndFireOpensMenu() throws Exception
    {
        supertonicMan240 game = Phone.start();
        assertSame(game.menuCanvas, game.display.getCurrent());
        assertEquals(0, game.menuCanvas.state);
        Phone.until(() -> game.menuCanvas.state == 1);
        Phone.until(() -> game.player.getState() == Player.STARTED);

        // Over six paints the logo must be seen at both y 3 and y 5, showing it moves up and down.
        boolean high = false, low = false;
        for (int i = 0; i < 6; i++)
        {
            Phone screen = Phone.paint(game.menuCanvas);
            int y = screen.imageY.get(screen.images.indexOf(game.menuCanvas.manLogoImage));
            high |= y == 3;
            low |= y == 5;
        }
        assertTrue(high && low);

        Phone.key(Phone.FIRE);
        assertEquals(2, game.menuCanvas.state);
        // Leaving the title for the menu stops the music player.
        assertNotEquals(Player.STARTED, game.player.getState());
    }
}
