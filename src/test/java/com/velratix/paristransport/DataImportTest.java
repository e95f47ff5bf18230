/*
 * Checks that the bundled data files are imported into the local store and that the list screen
 * shows the result. Tests either start the app through AppDriver, whose first start runs the
 * import behind a progress dialog, or call DataImporter.feedDatabase directly. They then read the
 * store back through LocalDataSource, which is opened before and closed after each query. One test
 * swaps the raw resources for small inline files to check how each parser treats rows of the wrong
 * width.
 */
package com.velratix.paristransport;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.evbetix.app.paristransport.R;
import com.velratix.paristransport.persist.LocalDataSource;
import com.velratix.paristransport.transportationpoint.MetroStationData;
import com.velratix.paristransport.transportationpoint.TransportationPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DataImportTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    @Test
    public void firstStartImportsBundledFilesBehindLoadingDialog() {
        AppDriver.start();
        // Waits until the latest dialog is a ProgressDialog that is no longer showing, which marks
        // the end of the first import.
        AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && !ShadowDialog.getLatestDialog().isShowing());

        List<TransportationPoint> all = allPoints(mApp);
        // Counts points per data type, so the array of 5 covers types 0 to 4 and a type of 5 or
        // more would throw.
        int[] perType = new int[5];
        for (TransportationPoint point : all) {
            perType[point.getSpecializedData().getDataType()]++;
        }
        // Each of the four kinds (1 metro, 2 velib, 3 autolib, 4 bus) must hold at least 30
        // points, the number of rows the nearby list is expected to show.
        assertTrue(perType[1] >= 30 && perType[2] >= 30 && perType[3] >= 30 && perType[4] >= 30);
        TransportationPoint chatelet = find(all, "Ch\u00e2telet", 1);
        assertEquals("[1, 4, 7, 11, 14]", lines(chatelet).toString());
        // The autolib point's display name drops the Paris/ prefix that the technical name keeps.
        assertEquals("Paris/Rivoli 12", find(all, "Rivoli 12", 3).getTechnicalName());
    }

    @Test
    public void rotatingDuringFirstImportStillListsNearbyPoints() {
        ActivityController<TrackerListActivity> controller;
        // String literals are interned, so this literal is the same object as any other "lock"
        // literal in the JVM, and holding it here keeps the import blocked until recreate() has
        // run and the block exits.
        synchronized ("lock") { // DataImporter's lock: the import waits until the screen is rotated
            controller = AppDriver.start();
            AppDriver.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            controller.recreate();
        }
        AppDriver.fix(48.8584, 2.3470, 20);
        // After the rotation the list still fills with 30 nearby points, so the import finished
        // and its result reached the recreated activity.
        assertEquals(30, AppDriver.waitForList(controller.get()).getCount());
    }

    @Test
    public void fixListsNearestPointsFirstAndFlagsCoarseFix() {
        ActivityController<TrackerListActivity> controller = AppDriver.start();
        AppDriver.fix(48.8584, 2.3470, 20);
        ListView first = AppDriver.waitForList(controller.get());
        List<String> rows = AppDriver.rows(first);

        assertEquals(30, rows.size());
        assertEquals("Ch\u00e2telet | M1 M4 M7 M11 M14 | 0 m", rows.get(0));
        assertTrue(rows.contains("Ch\u00e2telet-Les Halles | RER A RER B RER D | 355 m"));
        // Distances must never decrease down the list; starting from 0 also makes a negative
        // distance fail.
        int previous = 0;
        for (int i = 0; i < first.getAdapter().getCount(); i++) {
            int dist = ((TransportationPoint) first.getAdapter().getItem(i)).getDist();
            assertTrue(dist >= previous);
            previous = dist;
        }
        // A fix accurate to 20 m leaves the status line hidden.
        assertEquals(View.GONE, AppDriver.status(controller.get()).getVisibility());

        // After a rotation, a newer fix at Gare du Nord, coarser than 200 m.
        TrackerListActivity activity = controller.recreate().get();
        ListView list = AppDriver.waitForList(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppDriver.fix(48.8809, 2.3553, 500);
        // Waits until the list has been rebuilt around the Gare du Nord fix.
        AppDriver.waitUntil(() -> AppDriver.rows(list).get(0).startsWith("Paris Nord"));
        assertEquals("Paris Nord | RER B RER D Ligne H Ligne K | 0 m", AppDriver.rows(list).get(0));
        assertEquals("Louis Blanc | M7 M7bis | 682 m", AppDriver.rows(list).get(3));
        // Distances of 1 km or more are shown in kilometres with a comma decimal (1,2 km), while
        // shorter ones are shown in whole metres (682 m).
        assertEquals("Bonne Nouvelle | M8 M9 | 1,2 km", AppDriver.rows(list).get(4));
        assertEquals(View.VISIBLE, AppDriver.status(activity).getVisibility());
        // An accuracy of 500 m is coarser than 200 m, so the status line appears with the
        // approximate-position text.
        assertEquals("Position approximative", AppDriver.status(activity).getText().toString());
    }

    @Test
    public void pointsOfALineAreTheStationsItServes() {
        // Imports straight into the application's store without starting any activity.
        new DataImporter().feedDatabase(mApp);
        LocalDataSource source = new LocalDataSource(mApp);
        source.open();
        // Line id 16 is the one metro 7bis gets, as the parser test below shows for "1 7bis"
        // giving [1, 16].
        List<TransportationPoint> rerA = source.getAllTransportationPointsFromLine(31);
        List<TransportationPoint> metro7bis = source.getAllTransportationPointsFromLine(16);
        source.close();

        assertEquals("[Ch\u00e2telet-Les Halles, Paris Gare de Lyon]", names(rerA).toString());
        assertEquals("[Louis Blanc]", names(metro7bis).toString());
        // Louis Blanc lists both 7 and 16, so the line query also matches points that list the
        // line among several.
        assertEquals("[7, 16]", lines(metro7bis.get(0)).toString());
    }

    @Test
    public void parsersSkipRowsOfWrongWidthAndKeepMetroRowsWithoutLines() {
        Map<Integer, String> files = new HashMap<>();
        // Metro rows are id#longitude#latitude#name#town#type#lines. The first row's "1 7bis"
        // becomes [1, 16], and the second row lacks the lines column but is kept with none. The
        // tram row and the four-column row are absent from the result.
        files.put(R.raw.localisation_arrets_lignes, "1#2.347#48.858#Chatelet#PARIS#metro#1 7bis\n"
                + "2#2.352#48.857#Sans lignes#PARIS#metro\n"
                + "3#2.35#48.86#Tram#PARIS#tram#3a\n"
                + "4#2.35#48.86#Court\n");
        // The 13-column row is stored with line id 43, taken from the U in its 13th line column,
        // while the 12-column row is dropped.
        files.put(R.raw.gares_transilien, row27("Nord", 13) + "\n" + row27("Trop court", 12) + "\n");
        // Of the bus lines "21 N14 38", only 21 and 38 are stored.
        files.put(R.raw.localisation_bus_lignes, "9#2.35#48.86#Arret#PARIS#bus#21 N14 38\n");
        // The velib file has a header line, and the second station's name contains a comma, which
        // gives that row one column too many, so only PONT NEUF is stored.
        files.put(R.raw.emplacements_velib, "header\n1001,PONT NEUF,quai,48.857,2.341\n"
                + "1002,QUAI, DU LOUVRE,quai,48.859,2.340\n");
        // Autolib rows are semicolon-separated, with the coordinates as a quoted pair; the second
        // row has one column fewer and is dropped.
        files.put(R.raw.emplacements_autolib, "header\n"
                + "1;Paris/Rivoli 12;r;75004;Paris;[\"48.85560\", \"2.358000\"];a;b;c;d;e;f\n"
                + "2;Paris/Court;r;75004;Paris;[\"48.85560\", \"2.358000\"];a;b;c;d;e\n");
        Context context = withRawFiles(files);
        new DataImporter().feedDatabase(context);

        List<TransportationPoint> all = allPoints(context);
        // The expected order follows the files: metro, Transilien, bus, velib, then autolib.
        assertEquals("[Chatelet, Sans lignes, Nord, Arret, PONT NEUF, Rivoli 12]",
                names(all).toString());
        assertEquals("[1, 16]", lines(all.get(0)).toString());
        assertEquals("[]", lines(all.get(1)).toString());
        assertEquals("[43]", lines(all.get(2)).toString());
        assertEquals("[21, 38]", lines(all.get(3)).toString());
        TransportationPoint car = all.get(5);
        // Latitude and longitude are parsed out of the quoted pair as 48.8556 and 2.358.
        assertEquals(48.8556, car.getLat(), 1e-9);
        assertEquals(2.358, car.getLon(), 1e-9);

        // Fewer stored points than the list holds: the nearby search ends and lists them all.
        TrackerListActivity activity = AppDriver.start().get();
        AppDriver.fix(48.8584, 2.3470, 20);
        assertEquals(5, AppDriver.waitForList(activity).getCount());
    }

    // A Transilien row of the given width, served by its last line column when wide enough.
    private static String row27(String name, int lineColumns) {
        // The row has 7 leading fields, then the line columns, then 7 more ending in latitude
        // 48.88 and longitude 2.355, so 13 line columns give 7 + 13 + 7 = 27 fields and 12 give
        // 26.
        StringBuilder row = new StringBuilder("7#" + name + "#0#0#0#0#0");
        for (int i = 0; i < lineColumns; i++) {
            // Index 12 is the 13th line column, so only rows with at least 13 line columns carry
            // the U.
            row.append(i == 12 ? "#U" : "#");
        }
        return row.append("######48.88#2.355").toString();
    }

    /**
     * Serves each given string as a UTF-8 stream from openRawResource, while every other resource
     * call goes to the real resources; an id missing from the map throws a NullPointerException.
     */
    private static Context withRawFiles(final Map<Integer, String> files) {
        final Context app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(),
                base.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(files.get(id).getBytes(UTF_8));
            }
        };
        // Only getResources is overridden, so the database behind this context is the
        // application's, and the app started later in the test reads back the points imported
        // through it.
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    // Every stored point of every kind.
    private static List<TransportationPoint> allPoints(Context context) {
        // The bounds 40, 60, 0, 10 enclose every Paris coordinate used here (latitude near 48.8,
        // longitude near 2.3), whichever pair is latitude.
        LocalDataSource source = new LocalDataSource(context);
        source.open();
        List<TransportationPoint> points =
                source.getAllTransportationPoints(true, true, true, true, 40, 60, 0, 10);
        source.close();
        return points;
    }

    /**
     * Returns the first point with this exact name and data type, and fails the test with the name
     * when none matches.
     */
    private static TransportationPoint find(List<TransportationPoint> points, String name, int type) {
        for (TransportationPoint point : points) {
            if (point.getName().equals(name) && point.getSpecializedData().getDataType() == type) {
                return point;
            }
        }
        throw new AssertionError(name);
    }

    private static List<String> names(List<TransportationPoint> points) {
        List<String> names = new ArrayList<>();
        for (TransportationPoint point : points) {
            names.add(point.getName());
        }
        return names;
    }

    /**
     * Casts to MetroStationData, and the tests call it on metro, Transilien and bus points alike.
     */
    private static List<Integer> lines(TransportationPoint point) {
        MetroStationData data = (MetroStationData) point.getSpecializedData();
        List<Integer> lines = new ArrayList<>();
        for (int i = 0; i < data.getLinesCount(); i++) {
            lines.add(data.getLineNumber(i));
        }
        return lines;
    }
}
