/*
 * Starts the app under Robolectric and prints what the screen shows, so the app can be run by hand
 * outside the normal test run. It prints the status line first. If a fix system property is given,
 * it then delivers that fix, waits for the nearby list and its vehicle counts, and prints the
 * status again followed by each row.
 */
package com.velratix.paristransport;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, outside the test run:
 * mvn -q test -Dtest=AppStart -Dfix=LAT,LON,ACCURACY
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() {
        TrackerListActivity activity = AppDriver.start().get();
        printStatus(activity);
        String fix = System.getProperty("fix");
        if (fix == null) {
            return;
        }
        // The property is split on commas into latitude, longitude and accuracy, so
        // 48.8584,2.3470,20 gives a 20 m fix at those coordinates; fewer than three parts throw an
        // ArrayIndexOutOfBoundsException.
        String[] parts = fix.split(",");
        AppDriver.fix(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                Float.parseFloat(parts[2]));
        ListView list = AppDriver.waitForList(activity);
        printStatus(activity);
        for (String row : AppDriver.rows(list)) {
            System.out.println(row);
        }
    }

    private static void printStatus(TrackerListActivity activity) {
        // A status view that is not visible prints as (hidden) instead of its text.
        boolean shown = AppDriver.status(activity).getVisibility() == View.VISIBLE;
        System.out.println("status: " + (shown ? AppDriver.status(activity).getText() : "(hidden)"));
    }
}
