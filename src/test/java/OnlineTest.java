/*
 * Exercises the online score features against a local ScoreServer reached through an HTTP proxy
 * setting, so the game's fixed URLs land on the test server. It covers submitting a score, listing
 * the global scorecard, how query parameters are encoded, and what the user sees when the server
 * is down. Each test gets a fresh server on a free port, stopped afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class OnlineTest
{
    HttpServer server;

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system choose a free port, which route then reads back from the bound
        // address.
        server = ScoreServer.start(0);
        route(server);
    }

    @After
    public void stop()
    {
        server.stop(0);
    }

    /** Sends the game's fixed URLs to server, as the start script does. */
    static void route(HttpServer server)
    {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    static List<String> rows(Form form)
    {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++)
            rows.add(((StringItem) form.get(i)).getText());
        return rows;
    }

    /** From the submit prompt's "Yes" to the Submit Points form. */
    static supertonicMan240 submitPoints(int total, String name, String country) throws Exception
    {
        // The left soft key answers Yes at the submit prompt; the form is then filled and
        // confirmed with OK.
        supertonicMan240 game = ScoresTest.prompt(total);
        Phone.key(Phone.LEFT_SOFT);
        Phone.until(() -> game.display.getCurrent() == game.submitForm);
        ScoresTest.type(name, "a+b@mail.example", country);
        Phone.command("OK");
        Phone.until(() -> game.display.getCurrent() == game.submitResultForm);
        return game;
    }

    /** From the main menu to the Global Scorecard notice. */
    static supertonicMan240 notice() throws Exception
    {
        supertonicMan240 game = Phone.menu();
        for (int i = 0; i < 4; i++)
            Phone.key(Phone.DOWN);
        Phone.key(Phone.FIRE);
        assertTrue(Phone.paint(game.menuCanvas).texts.contains("Retrieval of Global"));
        return game;
    }

    /** Through the notice to the fetched list. */
    static supertonicMan240 scorecard() throws Exception
    {
        supertonicMan240 game = notice();
        Phone.key(Phone.LEFT_SOFT);
        return game;
    }

    @Test
    public void submittedScoreIsSavedAndComesBackInTheGlobalScorecard() throws Exception
    {
        supertonicMan240 game = submitPoints(350, "Zed Q", "NZ");
        // The result form's first item echoes what was sent, labels included.
        assertEquals("Name: Zed Q\nEmail: a+b@mail.example\nContrystr: NZ\nScore: 350\n", rows(game.submitResultForm).get(0));
        // A total of 350 falls between the planted 400 and 300, so it is saved in the third slot.
        assertEquals("Zed Q", new ScoreTable().names[2]);
        Phone.command("OK");
        Phone.until(() -> game.display.getCurrent() == game.menuCanvas);

        scorecard();
        // The scorecard shows the name with its space turned into an underscore, as the submission
        // sent it.
        Phone.until(() -> rows(game.globalScoreForm).contains("1. Zed_Q - 350\n"));
    }

    @Test
    public void scorecardListsExactlyTheServersEntriesAndBackReturns() throws Exception
    {
        int port = server.getAddress().getPort();
        // Two scores are posted straight to the server, so the list that follows holds exactly
        // these, highest first.
        new URL("http://127.0.0.1:" + port + "/backend/scoresubmission.asp?name=Bob&score=800").openStream().close();
        new URL("http://127.0.0.1:" + port + "/backend/scoresubmission.asp?name=Ann&score=900").openStream().close();
        supertonicMan240 game = notice();
        // The right soft key declines the notice and returns to the main menu at state 2.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(2, game.menuCanvas.state);

        scorecard();
        Phone.until(() -> rows(game.globalScoreForm).contains("Top 10 scores\n"));
        // Three items: the header row plus one row per server entry.
        assertEquals(3, game.globalScoreForm.size());
        assertEquals("1. Ann - 900\n", rows(game.globalScoreForm).get(1));
        assertEquals("2. Bob - 800\n", rows(game.globalScoreForm).get(2));
        Phone.command("Back");
        assertSame(game.menuCanvas, game.display.getCurrent());
        // Back returns to the menu and empties the form, so the next fetch starts from nothing.
        assertEquals(0, game.globalScoreForm.size());
    }

    @Test
    public void parametersReachTheServerEncoded() throws Exception
    {
        List<String> queries = new ArrayList<String>();
        // A bare server records each raw query string and answers 200 with no body, so the exact
        // encoding the game sent can be compared.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", exchange -> {
            queries.add(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        capture.start();
        route(capture);
        supertonicMan240 game = submitPoints(350, "Zoë Ann", "New Zealand");
        Phone.command("OK");
        Phone.until(() -> game.display.getCurrent() == game.menuCanvas);
        capture.stop(0);
        // The space in the name becomes an underscore before encoding, the ë becomes its UTF-8
        // percent escapes, + and @ in the email are escaped, and the country's space becomes %20.
        assertEquals("game=RefreshMan&name=Zo%C3%AB_Ann&score=350&series=N240_320&email=a%2Bb%40mail.example&country=New%20Zealand", queries.get(0));
    }

    @Test
    public void serverDownOffersTryAgainAndTheScorecardAlerts() throws Exception
    {
        // With the server down, OK on the result form shows Connection Failed and offers Try
        // Again, which succeeds once a new server is up.
        server.stop(0);
        supertonicMan240 game = submitPoints(350, "Zed", "NZ");
        Phone.command("OK");
        Phone.until(() -> rows(game.submitResultForm).contains("Connection Failed\n"));
        server = ScoreServer.start(0);
        route(server);
        Phone.command("Try Again");
        Phone.until(() -> game.display.getCurrent() == game.menuCanvas);

        server.stop(0);
        scorecard();
        // A failed fetch shows a Connection Error alert, after which the game returns to the main
        // menu.
        Phone.until(() -> game.display.getCurrent() instanceof Alert);
        assertEquals("Connection Error", game.display.getCurrent().getTitle());
        Phone.until(() -> game.display.getCurrent() == game.menuCanvas);
        assertEquals(2, game.menuCanvas.state);
    }
}
