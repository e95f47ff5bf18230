/*
 * Serves the bike and car availability feeds from a local HTTP server, checks how their counts
 * reach the list rows, and checks how the bike cache is reused and refreshed. Before each test the
 * server starts on a free port and the app is pointed at it through system properties.
 * Robolectric's clock is then moved forward so that the static cache left by an earlier test has
 * expired.
 */
package com.velratix.paristransport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.sun.net.httpserver.HttpServer;
import com.velratix.paristransport.transportationpoint.VehicleStock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The app's code runs on Robolectric's clock here, so the two-minute cache can expire. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.velratix.paristransport")
public class VehicleCountsTest {

    /**
     * Counts the tests run in this JVM, so that each one's clock starts an hour further on than
     * the last.
     */
    private static int sTestsRun;
    private HttpServer mServer;
    /**
     * Volatile because the test thread sets these fields while the server's handler thread reads
     * them.
     */
    private volatile String mBikeJson;
    private volatile String mCarJson;
    /**
     * Counts bike feed requests to show when the cache spared a download.
     */
    private final AtomicInteger mBikeRequests = new AtomicInteger();

    @Before
    public void serveFeeds() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/bikes", exchange -> {
            mBikeRequests.incrementAndGet();
            answer(exchange, mBikeJson);
        });
        mServer.createContext("/cars", exchange -> answer(exchange, mCarJson));
        mServer.start();
        String base = "http://127.0.0.1:" + mServer.getAddress().getPort();
        System.setProperty("paristransport.bikeFeed", base + "/bikes");
        System.setProperty("paristransport.carFeed", base + "/cars");
        // The clock starts anew each test, the cache outlives it: begin an hour past the last test.
        ShadowSystemClock.advanceBy(Duration.ofHours(++sTestsRun));
    }

    @After
    public void stopFeeds() {
        mServer.stop(0);
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, String body)
            throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        // The content length is the UTF-8 byte count, not the character count, so é counts as 2.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private List<String> rowsAtChatelet() {
        TrackerListActivity activity = AppDriver.start().get();
        AppDriver.fix(48.8584, 2.3470, 20);
        return AppDriver.rows(AppDriver.waitForList(activity));
    }

    @Test
    public void countsReachVelibAndAutolibRows() {
        // Station 1002 and "Paris/Bourdonnais 15" match rows 1 and 2 near Châtelet, while row 3
        // has no feed entry and shows empty counts.
        mBikeJson = "[{\"number\":1002,\"available_bikes\":7,\"available_bike_stands\":13,"
                + "\"status\":\"OPEN\"}]";
        mCarJson = "[{\"station_id\":5,\"cars\":2,\"parks\":3,\"name\":\"Paris/Bourdonnais 15\"}]";
        List<String> rows = rowsAtChatelet();
        assertEquals("PLACE DU CHATELET | 7 v\u00e9los, 13 places | 86 m", rows.get(1));
        assertEquals("Bourdonnais 15 | 2 voitures, 3 places | 125 m", rows.get(2));
        assertEquals("MARGUERITE DE NAVARRE |  | 156 m", rows.get(3));
    }

    @Test
    public void feedThatFailsOrIsNotJsonGivesNoCounts() {
        // The bike feed answers HTML instead of JSON, and removing /cars makes that path answer
        // 404. Neither kind shows counts, yet the list still fills with 30 rows.
        mBikeJson = "<html>Service indisponible</html>";
        mServer.removeContext("/cars");
        List<String> rows = rowsAtChatelet();
        assertEquals(30, rows.size());
        assertEquals("PLACE DU CHATELET |  | 86 m", rows.get(1));
        assertEquals("Bourdonnais 15 |  | 125 m", rows.get(2));
    }

    @Test
    public void cacheIsReusedOfflineAndRefreshedOnceExpired() {
        DataImporter importer = new DataImporter();
        mBikeJson = "[{\"number\":1,\"available_bikes\":4,\"available_bike_stands\":6,"
                + "\"status\":\"OPEN\"}]";
        // The first online call downloads the feed, which makes 1 request.
        assertEquals(4, importer.retrieveOrGetCachedBikeCounts(true).get(1).getVehicles());

        mBikeJson = mBikeJson.replace("\"available_bikes\":4", "\"available_bikes\":9");
        // The offline call (false) returns the cache without a request.
        SparseArray<VehicleStock> offline = importer.retrieveOrGetCachedBikeCounts(false);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        // At 100 s the cache is still inside its two minutes, so this online call reuses it, the
        // count of 9 is not yet seen and the request count stays at 1.
        SparseArray<VehicleStock> fresh = importer.retrieveOrGetCachedBikeCounts(true);
        assertEquals(4, offline.get(1).getVehicles());
        assertEquals(4, fresh.get(1).getVehicles());
        assertEquals(1, mBikeRequests.get());

        // 21 s more makes 121 s, past 120 s, so the next online call downloads the feed and
        // returns 9.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertEquals(9, importer.retrieveOrGetCachedBikeCounts(true).get(1).getVehicles());
        // After the refresh the cache counts as valid again.
        assertTrue(DataImporter.isBikeCacheValid());
    }
}
