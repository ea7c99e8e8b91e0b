/*
 * Covers the main menu: wrapping selection, the marker image behind the chosen row, the
 * instructions page, the sound toggle's effect on game sounds, and the Top Score table. Each test
 * starts from Phone.menu, so it finds the menu at state 2 with the first row selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.media.Player;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void menuWrapsMarksTheRowAndShowsInstructions() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        Phone screen = Phone.paint(game.menuCanvas);
        assertEquals(Arrays.asList("Start Game", "Instructions", "Sound ON", "Top Score", "Global Scorecard", "Exit"), screen.texts);
        Phone.key(Phone.UP);
        assertEquals(5, game.menuCanvas.selection);
        Phone.key(Phone.DOWN);
        assertEquals(0, game.menuCanvas.selection);
        Phone.key(Phone.DOWN);
        screen = Phone.paint(game.menuCanvas);
        // Exactly one row uses the selected image and the other five use the normal one; the
        // second row's image lands between y 135 and 160.
        int marked = screen.images.indexOf(TextRenderer.selectedImage);
        assertEquals(marked, screen.images.lastIndexOf(TextRenderer.selectedImage));
        assertEquals(5, Collections.frequency(screen.images, TextRenderer.normalImage));
        assertTrue(screen.imageY.get(marked) > 135 && screen.imageY.get(marked) < 160);
        // An empty outside list means every line fits within the 240-pixel width.
        assertTrue(screen.outside.isEmpty());

        Phone.key(Phone.FIRE);
        screen = Phone.paint(game.menuCanvas);
        assertTrue(screen.texts.contains("Broom gives you bubble"));
        assertTrue(screen.outside.isEmpty());
        Phone.key(Phone.FIRE);
        assertEquals(2, game.menuCanvas.state);
    }

    @Test
    public void soundOffMutesPickupsAndHits() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        // The third row toggles its label between Sound ON and Sound OFF and leaves the menu at
        // state 2.
        Phone.until(() -> game.menuCanvas.mainMenu[2].equals("Sound OFF") && game.menuCanvas.state == 2);
        supertonicMan240.GameCanvas play = Phone.play(0);
        Phone.freeze();
        play.energy = 50;
        Phone.meet(0);
        Phone.meet(1);
        // With sound off both players stay REALIZED, so the pickup and the hit never started them;
        // after sound is back on, a pickup leaves ding1Player STARTED.
        assertEquals(Player.REALIZED, play.ding1Player.getState());
        assertEquals(Player.REALIZED, play.ding2Player.getState());

        Phone.menu();
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until(() -> game.menuCanvas.mainMenu[2].equals("Sound ON") && game.menuCanvas.state == 2);
        Phone.play(0);
        Phone.freeze();
        play.energy = 50;
        Phone.meet(0);
        assertEquals(Player.STARTED, play.ding1Player.getState());
    }

    @Test
    public void topScoreListsTheFiveHighestFirst() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        String[] names = {"Ann", "Bob", "Cy", "Di", "Ed"};
        for (int i = 0; i < 5; i++)
        {
            game.scoreTable.names[i] = names[i];
            game.scoreTable.scores[i] = 500 - 100 * i;
        }
        for (int i = 0; i < 3; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        Phone.until(() -> game.menuCanvas.state == 13);
        // The table is drawn as a header followed by rank, name and score for each row, in stored
        // order.
        assertEquals(Arrays.asList("Top5", "Name", "Score", "1", "Ann", "500", "2", "Bob", "400", "3", "Cy", "300", "4", "Di", "200", "5", "Ed", "100"),
            Phone.paint(game.menuCanvas).texts);
        Phone.key(Phone.FIRE);
        assertEquals(2, game.menuCanvas.state);
    }
}
