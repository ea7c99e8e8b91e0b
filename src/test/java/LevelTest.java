/*
 * Drives level play through Phone: the story and level-select screens, movement bounds, obstacle
 * effects, running out of energy, and winning by running out the clock. Most tests stop ticks with
 * Phone.freeze and then advance the game only by explicit paints or updateGame calls, so each
 * check sees a fixed state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class LevelTest
{
    @Test
    public void storyThenLevelSelectOverUnlockedLevels() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        Phone.key(Phone.FIRE);
        Phone screen = Phone.paint(game.menuCanvas);
        assertTrue(screen.texts.contains("We need Refresh MAN."));
        assertTrue(screen.outside.isEmpty());
        Phone.key(Phone.FIRE);
        assertEquals(Arrays.asList("Learning To Fly", "The Great Space Race", "Defending the Deep"), Phone.paint(game.menuCanvas).texts);
        Phone.key(Phone.DOWN);
        Phone.key(Phone.UP);
        assertEquals(0, game.menuCanvas.levelCursor);
        // With count 0, DOWN then UP left the cursor at 0; raising count to 1 unlocks a second
        // row, so the cursor now wraps between 0 and 1.
        game.scoreTable.count = 1;
        Phone.key(Phone.DOWN);
        assertEquals(1, game.menuCanvas.levelCursor);
        Phone.key(Phone.DOWN);
        assertEquals(0, game.menuCanvas.levelCursor);
        Phone.key(Phone.UP);
        assertEquals(1, game.menuCanvas.levelCursor);
        // A leftover total is planted to show that starting a level resets it to 0; the clock
        // starts near 1000, and the delta of 20 allows for ticks already run.
        game.gameCanvas.totalScore = 700;
        Phone.key(Phone.FIRE);
        Phone.until(() -> game.display.getCurrent() == game.gameCanvas);
        assertEquals(0, game.gameCanvas.totalScore);
        assertEquals(1000, game.gameCanvas.timeLeft, 20);
    }

    @Test
    public void manMovesWithinTheFieldWhileObstaclesScrollAndTimeRunsDown() throws Exception
    {
        supertonicMan240.GameCanvas play = Phone.play(0);
        int start = play.obstacleX[0];
        Phone.until(() -> play.obstacleX[0] < start - 20);
        for (int i = 0; i < 4; i++)
            assertEquals(30, play.obstacleY[i] % 55);
        Phone.clear();
        // On a cleared field one press carries the man to each edge, so x spans 0 to 200 and y
        // spans 20 to 280.
        Phone.key(Phone.RIGHT);
        Phone.until(() -> play.manX == 200);
        Phone.key(Phone.UP);
        Phone.until(() -> play.manY == 20);
        Phone.key(Phone.DOWN);
        Phone.until(() -> play.manY == 280);
        Phone.key(Phone.LEFT);
        Phone.until(() -> play.manX == 0);
        assertTrue(play.timeLeft < 950);

        Phone.freeze();
        play.timeLeft = 57;
        play.energy = 30;
        Phone screen = Phone.paint(play);
        // For timeLeft 57 the last three images drawn are digits 0, 5 and 7, and energy 30 gives a
        // bar 30 pixels wide.
        assertEquals(Arrays.asList(play.digitImages[0], play.digitImages[5], play.digitImages[7]), screen.images.subList(screen.images.size() - 3, screen.images.size()));
        assertEquals(30, screen.barWidth);
    }

    @Test
    public void pickupsBroomHitsAndShots() throws Exception
    {
        supertonicMan240.GameCanvas play = Phone.play(0);
        Phone.freeze();
        play.energy = 50;
        Phone.meet(0);
        Phone.meet(0);
        assertEquals(60, play.energy);
        assertEquals(1, play.coinCount);

        // Type 1 costs 10 energy and sets manState 4, which shrugs off a type 3 hit; 14 clear
        // ticks return the state to 0.
        Phone.meet(1);
        assertEquals(50, play.energy);
        assertEquals(4, play.manState);
        Phone.meet(3);
        assertEquals(50, play.energy);
        Phone.ticks(14);
        assertEquals(0, play.manState);

        Phone.meet(2);
        assertEquals(5, play.manState);
        Phone.meet(5);
        assertEquals(50, play.energy);
        // The state set by type 2 ignores type 5 and lasts exactly 80 ticks: it holds after 79 and
        // clears on the 80th.
        Phone.ticks(79);
        assertEquals(5, play.manState);
        Phone.ticks(1);
        assertEquals(0, play.manState);

        Phone.meet(3);
        assertFalse(play.shotFlying);
        assertEquals(40, play.energy);
        Phone.ticks(14);
        // A type 6 obstacle 60 pixels ahead makes one paint fire a shot; after it is moved away,
        // ticks run until the shot lands for another 10 and leaves manState 3.
        play.obstacleTypes[0] = 6;
        play.obstacleX[0] = play.manX + 60;
        Phone.paint(play);
        assertTrue(play.shotFlying);
        play.obstacleX[0] = 100000;
        Phone.until(() -> {play.updateGame(); return !play.shotFlying;});
        assertEquals(30, play.energy);
        assertEquals(3, play.manState);
    }

    @Test
    public void emptyEnergyFallsToGameOverSummaryAndSubmitPrompt() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        supertonicMan240.GameCanvas play = Phone.play(0);
        Phone.freeze();
        play.energy = 10;
        play.coinCount = 2;
        play.timeLeft = 600;
        Phone.meet(1);
        // Step 1 restarts the ticks so the game notices the emptied energy and moves to state 21.
        game.tickTask.step = 1;
        Phone.until(() -> game.menuCanvas.state == 21 && game.display.getCurrent() == game.menuCanvas);
        Phone.key(Phone.FIRE);
        Phone screen = Phone.paint(game.menuCanvas);
        assertTrue(screen.texts.contains("Time Bonus = 400"));
        assertTrue(screen.texts.contains("Total Score = 600"));
        Phone.key(Phone.FIRE);
        assertEquals(23, game.menuCanvas.state);
        assertTrue(Phone.paint(game.menuCanvas).texts.contains("Yes"));
    }

    @Test
    public void timeOutWinsAndUnlocksTheNextLevelUntilTheThird() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        // Each pass lets the clock expire, reaching state 22 with a full 1000 bonus; the first two
        // wins start the next level and save the raised count, and the third leads to the submit
        // prompt.
        game.scoreTable.count = 0;
        Phone.play(0);
        for (int level = 0; level < 3; level++)
        {
            Phone.freeze();
            game.gameCanvas.timeLeft = 1;
            game.tickTask.step = 1;
            Phone.until(() -> game.menuCanvas.state == 22 && game.display.getCurrent() == game.menuCanvas);
            Phone.key(Phone.FIRE);
            assertTrue(Phone.paint(game.menuCanvas).texts.contains("Time Bonus = 1000"));
            Phone.key(Phone.FIRE);
            if (level < 2)
            {
                Phone.until(() -> game.display.getCurrent() == game.gameCanvas);
                assertEquals(level + 1, game.menuCanvas.levelCursor);
                assertEquals(level + 1, new ScoreTable().count);
            }
        }
        assertEquals(23, game.menuCanvas.state);
        assertTrue(game.gameCanvas.totalScore >= 3000);
    }

    @Test
    public void anObstacleCollidesWithTheBoxOfItsTypeNotOfItsSlot() throws Exception
    {
        supertonicMan240.GameCanvas play = Phone.play(0);
        Phone.freeze();
        int energy = play.energy;
        Phone.clear();
        // The box comes from the type now in slot 2: 17 pixels above the man misses, while 12
        // above hits for 10.
        play.obstacleTypes[2] = 1;
        play.obstacleX[2] = play.manX;
        play.obstacleY[2] = play.manY - 17;
        Phone.paint(play);
        assertEquals(energy, play.energy);
        play.obstacleY[2] = play.manY - 12;
        Phone.paint(play);
        assertEquals(energy - 10, play.energy);
    }
}
