/*
 * Stand-in for the game studio's online score server, which can't be had here: a small HTTP
 * server on a loopback port that keeps in memory the scores it is sent. The game's fixed URLs
 * reach it when the emulator runs with http.proxyHost=127.0.0.1 and http.proxyPort set to its
 * port. Start it with: java -cp target/classes ScoreServer PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ScoreServer implements HttpHandler
{
    private Vector names = new Vector();
    private Vector scores = new Vector();

    public static HttpServer start(int port) throws IOException
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backend/", new ScoreServer());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException
    {
        System.out.println("score server on 127.0.0.1:" + start(Integer.parseInt(args[0])).getAddress().getPort());
    }

    /**
     * scoresubmission.asp records name and score; globalhighscore.asp answers the top highest
     * entries, highest first, as "name~~score~~" pairs.
     */
    public synchronized void handle(HttpExchange exchange) throws IOException
    {
        Hashtable query = new Hashtable();
        String raw = exchange.getRequestURI().getRawQuery();
        String[] pairs = raw == null ? new String[0] : raw.split("&");
        for (int i = 0; i < pairs.length; i++)
        {
            int equals = pairs[i].indexOf('=');
            if (equals > 0)
                query.put(pairs[i].substring(0, equals), URLDecoder.decode(pairs[i].substring(equals + 1), "UTF-8"));
        }
        String path = exchange.getRequestURI().getPath();
        StringBuffer body = new StringBuffer();
        int status = 200;
        try {
            if (path.endsWith("/scoresubmission.asp"))
            {
                int score = Integer.parseInt((String) query.get("score"));
                int place = 0;
                while (place < scores.size() && ((Integer) scores.elementAt(place)).intValue() >= score)
                    place++;
                names.insertElementAt(query.get("name"), place);
                scores.insertElementAt(new Integer(score), place);
            }
            else if (path.endsWith("/globalhighscore.asp"))
            {
                int top = Integer.parseInt((String) query.get("top"));
                for (int i = 0; i < top && i < names.size(); i++)
                    body.append(names.elementAt(i)).append("~~").append(scores.elementAt(i)).append("~~");
            }
            else
                status = 404;
        }
        catch (RuntimeException e)
        {
            status = 400;
        }
        byte[] data = body.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }
}
