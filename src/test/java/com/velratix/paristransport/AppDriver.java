package com.velratix.paristransport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetix.app.paristransport.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Does the host's part: starts the launcher activity, delivers fixes, reads the screen. */
final class AppDriver {

    private AppDriver() {
    }

    /** Starts the app as the launcher does, with the permissions granted at install. */
    static ActivityController<TrackerListActivity> start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup() so that location permission already holds for the activity's
        // first lifecycle calls.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        return Robolectric.buildActivity(TrackerListActivity.class).setup();
    }

    /** Delivers one GPS fix, as the phone's receiver does. */
    static void fix(double lat, double lon, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        // Both timestamps are set so the fix is complete in the sense of Location.isComplete. They
        // are taken now, so each later fix is newer than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(location);
    }

    /** Idles the main looper until the condition holds; loaders run on real threads. */
    static void waitUntil(BooleanSupplier condition) {
        // The deadline uses real nanoTime, not the looper clock, because loader threads advance
        // only in real time. The limit is 20 s.
        long end = System.nanoTime() + 20_000_000_000L;
        // Idles once before the first check so work already posted to the main thread counts.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            try {
                // Sleeping gives background threads real time to post results before the next
                // idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for the nearby list after a fix, and for the vehicle counts to be loaded. */
    static ListView waitForList(TrackerListActivity activity) {
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A row that still contains the ellipsis character counts as not yet loaded. The list must
        // also be visible and non-empty.
        waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() > 0
                && !rows(list).toString().contains("\u2026"));
        return list;
    }

    static TextView status(TrackerListActivity activity) {
        return (TextView) activity.findViewById(R.id.status_text);
    }

    /** Each row as the screen shows it: name | lines or counts | distance. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // With a null convertView each row is built afresh, so no two rows share a view.
            View row = adapter.getView(i, null, list);
            rows.add(text(row, android.R.id.text1) + " | " + text(row, R.id.lines) + " | "
                    + text(row, android.R.id.text2));
        }
        return rows;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
