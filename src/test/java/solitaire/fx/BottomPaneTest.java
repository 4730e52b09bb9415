/*
 * Checks where BottomPane takes the text of its first Hyperlink from: the cached bottom.dat, a
 * download, or its default title. It also checks which settings the pane hands back through
 * collect. Each test starts an HttpServer on a free local port, points the JVM's http.proxyHost
 * and http.proxyPort at it, counts the requests it gets and deletes the cache. Afterwards the
 * proxy properties are cleared, the server stops and the cache is deleted again. Panes are built
 * on the JavaFX thread through RunningWindow.fx, which also brings up the shared window and its
 * data directory.
 */
package solitaire.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static solitaire.fx.RunningWindow.fx;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.scene.control.Hyperlink;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import solitaire.util.Collectable;

/**
 * The bottom bar's ad link: the cached bottom.dat, the download from the stand-in ad server (the
 * data in stubs/, served here by a local server that the JVM takes as its HTTP proxy, so the
 * ad server's own name and port stay in the URL), and the rules for reading the data.
 */
class BottomPaneTest {
    /**
     * The address the pane is told to download from; its host is kept, since with the proxy set
     * the request reaches the local server, whose only context is /solitaire/bottom.txt.
     */
    private static final String DATA_URL = "http://www.cardgames.example/solitaire/bottom.txt";
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86 400 000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * The cache the pane reads and writes inside the shared data directory; reading
     * RunningWindow.DATDIR here runs RunningWindow's static start-up, which launches the window.
     */
    private final File cache = new File(RunningWindow.DATDIR, "bottom.dat");
    /**
     * Counts hits on the server, so a test can tell whether the pane downloaded at all.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    @BeforeEach
    void serveTheStandIn() throws IOException {
        // The body served is this file, so the downloaded cache can later be compared with it as
        // text.
        byte[] data = Files.readAllBytes(Path.of("stubs/adserver/solitaire/bottom.txt"));
        // Port 0 lets the system pick a free port; the chosen one is read back for the proxy
        // property.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request is counted before the whole body is sent with its exact length.
        server.createContext("/solitaire/bottom.txt", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
            exchange.close();
        });
        server.start();
        // With these two properties the JVM sends plain HTTP requests for any host to this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // No cache at start, so each test decides for itself whether one exists.
        Files.deleteIfExists(cache.toPath());
    }

    @AfterEach
    void stop() throws IOException {
        // Cleared so that code running later in the same JVM connects without the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        Files.deleteIfExists(cache.toPath());
    }

    /**
     * The second, empty fx call returns only after every task queued with Platform.runLater before
     * it has run, since those tasks run in the order they were queued.
     */
    private static BottomPane pane(Map<String, String> settings) {
        BottomPane pane = fx(() -> new BottomPane(settings, ""));
        fx(() -> {});
        return pane;
    }

    /**
     * The link is the pane's first child.
     */
    private static String link(BottomPane pane) {
        return fx(() -> ((Hyperlink) pane.getChildren().get(0)).getText());
    }

    /**
     * The settings the pane would save, as "key=value" strings in the order the collector yields
     * them.
     */
    private static List<String> settings(BottomPane pane) {
        Collectable.Collector collector = new Collectable.Collector();
        fx(() -> pane.collect(collector));
        List<String> list = new ArrayList<>();
        collector.forEach(list::add);
        return list;
    }

    /**
     * The last-download time is in epoch milliseconds; 0 makes any cache count as old.
     */
    private static Map<String, String> withUrl(long lastDown) {
        Map<String, String> map = new HashMap<>();
        map.put("bottompanedataurl", DATA_URL);
        map.put("bottompanelastdown", String.valueOf(lastDown));
        return map;
    }

    @Test
    void aFreshCacheIsUsedWithoutDownloading() throws Exception {
        // One line of three tab-separated fields: a language mark, the link text and its URL.
        Files.writeString(cache.toPath(), "-\tCached link\thttp://www.cardgames.example/solitaire/cached\n");
        // A download one day ago still counts as fresh, so the pane must show the cached line
        // without asking the server.
        BottomPane pane = pane(withUrl(System.currentTimeMillis() - DAY));
        // Gives a download, were one started, time to reach the server before the count is read.
        RunningWindow.pause(500);
        assertEquals("Cached link", link(pane));
        assertEquals(0, requests.get(), "the last download was a day ago");
    }

    @Test
    void downloadsWhenTheCacheIsMissingOrOld() throws Exception {
        BottomPane pane = pane(withUrl(0));
        // The link leaves the default title only once downloaded data has been read.
        RunningWindow.waitFor(() -> !ApplicationS.TITLE.equals(link(pane)), 10_000);
        assertEquals(1, requests.get());
        assertEquals(Files.readString(Path.of("stubs/adserver/solitaire/bottom.txt")), Files.readString(cache.toPath()));
        // Either text from the served data is accepted.
        assertTrue(List.of("Solitaires on the Web", "More patience games").contains(link(pane)), link(pane));
        List<String> settings = settings(pane);
        assertTrue(settings.contains("bottompanedataurl=" + DATA_URL), settings.toString());
        // The second collected setting is the last-download time, and it must lie within the last
        // minute.
        long lastDown = Long.parseLong(settings.get(1).replace("bottompanelastdown=", ""));
        assertTrue(System.currentTimeMillis() - lastDown < 60_000, "the download date is kept");

        // A last download eight days ago counts as old, so a second pane downloads again and the
        // count reaches two.
        pane(withUrl(System.currentTimeMillis() - 8 * DAY));
        RunningWindow.waitFor(() -> requests.get() == 2, 10_000);
    }

    @Test
    void withoutADataDirectoryTheDownloadIsShownUncached() throws Exception {
        // Datdir.DATDIR is set to null by reflection so the pane runs without a data directory;
        // finally puts the old value back for the other tests.
        Field datdir = Datdir.class.getDeclaredField("DATDIR");
        datdir.setAccessible(true);
        Object kept = datdir.get(null);
        datdir.set(null, null);
        try {
            BottomPane pane = pane(withUrl(0));
            RunningWindow.waitFor(() -> !ApplicationS.TITLE.equals(link(pane)), 10_000);
            // The link still changes, but no cache file is written.
            assertFalse(cache.exists());
        } finally {
            datdir.set(null, kept);
        }
    }

    @Test
    void onlyTheOwnDomainIsAsked() {
        Map<String, String> map = withUrl(0);
        // A URL on another host is never requested: the link stays the title, and the URL is
        // dropped from the settings.
        map.put("bottompanedataurl", "http://ads.elsewhere.example/solitaire/bottom.txt");
        BottomPane pane = pane(map);
        // Leaves time for a request to arrive if the pane were to make one.
        RunningWindow.pause(300);
        assertEquals(0, requests.get());
        assertEquals(ApplicationS.TITLE, link(pane));
        assertFalse(settings(pane).stream().anyMatch(s -> s.startsWith("bottompanedataurl=")));
    }

    @Test
    void readingRules() throws Exception {
        // The pane picks its line by the default locale, so the locale is changed here and
        // restored in finally.
        Locale locale = Locale.getDefault();
        try {
            Locale.setDefault(Locale.JAPANESE);
            Files.writeString(cache.toPath(), "/* -\tCommented\thttp://x.example/c\n*/\ne\tEnglish\thttp://x.example/e\n"
                    + "j\tJapanese\thttp://x.example/j\n-\tdataurl\thttp://www.cardgames.example/solitaire/next.txt\n");
            // With no settings the pane reads only the cache; under the Japanese default it shows
            // the j line.
            BottomPane japanese = pane(Map.of());
            assertEquals("Japanese", link(japanese), "the language's line; the comment is skipped");
            assertTrue(settings(japanese).contains("bottompanedataurl=http://www.cardgames.example/solitaire/next.txt"),
                    "the dataurl line names the next download");

            Locale.setDefault(Locale.ENGLISH);
            assertEquals("English", link(pane(Map.of())));

            // The space makes the URL an invalid URI, so this line is rejected.
            Files.writeString(cache.toPath(), "-\tBroken\thttp://x.example/a b\n");
            assertEquals(ApplicationS.TITLE, link(pane(Map.of())), "a bad URI keeps the default link");
            // The first line has an empty URL field and the second has a single field, so neither
            // is used.
            Files.writeString(cache.toPath(), "-\tNo URL\t\nx\n");
            assertEquals(ApplicationS.TITLE, link(pane(Map.of())), "lines without three fields are skipped");
        } finally {
            Locale.setDefault(locale);
        }
    }
}
