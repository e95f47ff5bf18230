/*
 * Checks the list screen just after start with no fix delivered: the status line reads the
 * waiting-for-location text, the progress indicator is visible and the list is gone.
 */
package com.velratix.paristransport;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.evbetix.app.paristransport.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerListActivityTest {

    @Test
    public void startShowsWaitingForLocation() {
        TrackerListActivity activity = AppDriver.start().get();
        assertEquals("Attente de localisation", AppDriver.status(activity).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, activity.findViewById(android.R.id.list).getVisibility());
    }
}
