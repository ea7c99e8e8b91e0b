/*
 * Covers the local top-five table: which totals open the entry form, where an entry is placed, and
 * how entries and the last details typed are saved and read back. Helpers plant A to E at 500 down
 * to 100, set the total and jump the menu to the submit prompt at state 23.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class ScoresTest
{
    /** Fills the table with A..E at 500..100 and puts total at the submit prompt. */
    static supertonicMan240 prompt(int total) throws Exception
    {
        supertonicMan240 game = Phone.menu();
        for (int i = 0; i < 5; i++)
        {
            game.scoreTable.names[i] = "" + (char) ('A' + i);
            game.scoreTable.scores[i] = 500 - 100 * i;
        }
        game.gameCanvas.totalScore = total;
        // State 23 is the submit prompt, so the next soft key answers it.
        game.menuCanvas.state = 23;
        return game;
    }

    /** Puts total at the submit prompt and answers "No", which opens the entry form. */
    static supertonicMan240 form(int total) throws Exception
    {
        supertonicMan240 game = prompt(total);
        // The right soft key answers No; this opens the entry form only when the total beats a
        // stored score.
        Phone.key(Phone.RIGHT_SOFT);
        Phone.until(() -> game.display.getCurrent() == game.submitForm);
        return game;
    }

    static void type(String name, String email, String country) throws Exception
    {
        supertonicMan240 game = Phone.game;
        ((TextField) game.submitForm.get(0)).setString(name);
        ((TextField) game.submitForm.get(1)).setString(email);
        ((TextField) game.submitForm.get(2)).setString(country);
    }

    @Test
    public void qualifyingTotalTakesItsPlaceAndSurvivesARestart() throws Exception
    {
        supertonicMan240 game = form(350);
        type("Zed", "zed@mail.example", "NZ");
        Phone.command("OK");
        Phone.until(() -> game.display.getCurrent() == game.menuCanvas);
        assertEquals(2, game.menuCanvas.state);

        // A fresh ScoreTable reads what was saved, showing the entry survives a restart: 350 sits
        // between 400 and 300 and the lowest score drops off.
        ScoreTable restarted = new ScoreTable();
        assertArrayEquals(new String[] {"A", "B", "Zed", "C", "D"}, restarted.names);
        assertArrayEquals(new int[] {500, 400, 350, 300, 200}, restarted.scores);
        game.scoreTable = restarted;
        for (int i = 0; i < 3; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.paint(game.menuCanvas).texts.contains("Zed"));

        // A new entry form is prefilled with the name, email and country last saved.
        supertonicMan240.ScoreEntryForm form = game.new ScoreEntryForm();
        assertEquals("Zed", ((TextField) form.get(0)).getString());
        assertEquals("zed@mail.example", ((TextField) form.get(1)).getString());
        assertEquals("NZ", ((TextField) form.get(2)).getString());

        // A country holding "::" twice saves five parts; the next start still builds the form.
        form(350);
        type("Zed", "zed@mail.example", "NZ::AU::FJ");
        Phone.command("OK");
        game.scoreTable = new ScoreTable();
        assertEquals("Zed", ((TextField) game.new ScoreEntryForm().get(0)).getString());
    }

    @Test
    public void onlyATotalAboveAStoredScoreOpensTheForm() throws Exception
    {
        supertonicMan240 game = prompt(100);
        Phone.key(Phone.RIGHT_SOFT);
        // 100 only equals the lowest stored score, so No goes straight back to the menu with no
        // form.
        assertEquals(2, game.menuCanvas.state);
        assertSame(game.menuCanvas, game.display.getCurrent());

        form(101);
        Phone.command("Cancel");
        Phone.until(() -> game.display.getCurrent() == game.menuCanvas);
        // Cancel leaves the table untouched.
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, game.scoreTable.scores);
    }

    @Test
    public void emptyNameKeepsTheFormAndATieGoesBelow() throws Exception
    {
        supertonicMan240 game = form(300);
        type("", "", "");
        Phone.command("OK");
        // An empty name keeps the form on screen and changes nothing.
        assertSame(game.submitForm, game.display.getCurrent());
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, game.scoreTable.scores);

        type("Tie", "", "");
        Phone.command("OK");
        // A total equal to a stored 300 is placed below it, pushing out the old lowest entry.
        assertArrayEquals(new String[] {"A", "B", "C", "Tie", "D"}, game.scoreTable.names);
    }
}
