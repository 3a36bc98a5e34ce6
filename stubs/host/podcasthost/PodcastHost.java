// Stand-in for the podcast's host server, run by the tests and the start command on this machine:
// serves the podcast's RSS feed at http://localhost:8765/feed.xml and every episode the feed lists,
// generating each episode's body (a few kilobytes of audio/mpeg). Episode 3 is a long one, sent
// slowly, so that its download can be caught while it runs; /page.html answers with an HTML page,
// and any other path with 404.
package podcasthost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;

public final class PodcastHost {
    public static final String BASE_URL = "http://localhost:8765";
    public static final String FEED_URL = BASE_URL + "/feed.xml";
    public static final String[] EPISODE_TITLES = {"Welcome to the show", "Behind the scenes", "Listener questions"};
    private static final int LONG_EPISODE_BYTES = 6 * 1024 * 1024;

    private static HttpServer server;

    private PodcastHost() {
    }

    /** Starts the host once; a host already listening on the port is used as it is. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("localhost", 8765), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", PodcastHost::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** Stops the host, so that the podcast can't be reached. */
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static String episodeUrl(int number) {
        return BASE_URL + "/episodes/" + number + ".mp3";
    }

    private static int episodeLength(String name) {
        return "3".equals(name) ? LONG_EPISODE_BYTES : 4096 + name.length() * 512;
    }

    /** The bytes the host sends for an episode. */
    public static byte[] episodeBody(String name) {
        byte[] body = new byte[episodeLength(name)];
        new Random(name.hashCode()).nextBytes(body);
        body[0] = 'I';
        body[1] = 'D';
        body[2] = '3';
        return body;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/feed.xml")) {
                send(exchange, "application/rss+xml", feed().getBytes(StandardCharsets.UTF_8), false);
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html; charset=utf-8", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8), false);
            } else if (path.startsWith("/episodes/") && path.endsWith(".mp3")) {
                String name = path.substring("/episodes/".length(), path.length() - ".mp3".length());
                send(exchange, "audio/mpeg", episodeBody(name), "3".equals(name));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } catch (IOException clientLeft) {
            // the client closed the connection
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body, boolean slowly) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int step = slowly ? 64 * 1024 : body.length;
        for (int offset = 0; offset < body.length; offset += step) {
            out.write(body, offset, Math.min(step, body.length - offset));
            if (slowly) {
                out.flush();
                sleep(25);
            }
        }
        out.close();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String feed() {
        StringBuilder items = new StringBuilder();
        String[] dates = {"Fri, 06 Nov 2026 10:00:00 +0000", "Fri, 13 Nov 2026 10:00:00 +0000", "Fri, 20 Nov 2026 10:00:00 +0000"};
        for (int i = EPISODE_TITLES.length; i >= 1; i--) {
            items.append("<item><title>").append(EPISODE_TITLES[i - 1]).append("</title>")
                    .append("<description>Episode ").append(i).append(" of the Mivorio podcast.</description>")
                    .append("<pubDate>").append(dates[i - 1]).append("</pubDate>")
                    .append("<itunes:duration>").append(600 * i + 25).append("</itunes:duration>")
                    .append("<enclosure url=\"").append(episodeUrl(i)).append("\" length=\"")
                    .append(episodeLength(String.valueOf(i))).append("\" type=\"audio/mpeg\"/>")
                    .append("<guid>").append(episodeUrl(i)).append("</guid></item>");
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Mivorio Weekly</title><link>" + BASE_URL + "/</link>"
                + "<description>News and talk from Mivorio.</description><itunes:author>Mivorio</itunes:author>"
                + "<itunes:image href=\"" + BASE_URL + "/cover.png\"/>" + items + "</channel></rss>";
    }
}
