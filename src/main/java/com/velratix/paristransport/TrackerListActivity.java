/*
 * Shows a single layout, activity_tracker_list, and adds no logic of its own, so the list screen's
 * behaviour comes from what that layout holds.
 */
package com.velratix.paristransport;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evbetix.app.paristransport.R;

/** Launcher activity: holds the station list fragment. */
public class TrackerListActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // FragmentActivity restores saved fragment state here, so this call must come before
        // setContentView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracker_list);
    }
}
