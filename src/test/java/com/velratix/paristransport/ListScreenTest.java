/*
 * Drives the list screen under Robolectric. It covers the layer filter menu items and their
 * persistence, compass needles turned by sensor events, the dialog opened by tapping a row, the
 * transit map and about screens, and the notice shown when no fix arrives with GPS off. Most tests
 * first deliver a fix at Châtelet and wait until the nearby list and its counts have loaded.
 */
package com.velratix.paristransport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evbetix.app.paristransport.R;
import com.velratix.paristransport.transportationpoint.TransportationPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    private final Context mApp = RuntimeEnvironment.getApplication();

    private static ListView listAtChatelet(TrackerListActivity activity) {
        AppDriver.fix(48.8584, 2.3470, 20);
        return AppDriver.waitForList(activity);
    }

    // Data types of the listed points: 1 metro, 2 velib, 3 autolib, 4 bus.
    private static Set<Integer> shownTypes(TrackerListActivity activity, int menuItem) {
        // Menu item 0 means no click, so the current types are read as they stand.
        if (menuItem != 0) {
            shadowOf(activity).clickMenuItem(menuItem);
        }
        ListView list = AppDriver.waitForList(activity);
        Set<Integer> types = new TreeSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            types.add(((TransportationPoint) list.getAdapter().getItem(i))
                    .getSpecializedData().getDataType());
        }
        return types;
    }

    @Test
    public void filterTogglesLayersKeepsOneAndIsRestoredAfterRestartAndRotation() {
        ActivityController<TrackerListActivity> controller = AppDriver.start();
        TrackerListActivity activity = controller.get();
        listAtChatelet(activity);
        // The default filter shows metro, velib and autolib but not bus.
        assertEquals("[1, 2, 3]", shownTypes(activity, 0).toString());
        // Each item toggles one type: turning bus on shows all four, then turning metro, velib and
        // autolib off leaves bus alone.
        assertEquals("[1, 2, 3, 4]", shownTypes(activity, R.id.action_filter_bus).toString());
        shownTypes(activity, R.id.action_filter_metro);
        shownTypes(activity, R.id.action_filter_velib);
        assertEquals("[4]", shownTypes(activity, R.id.action_filter_autolib).toString());
        // Turning off the last shown type has no effect, so bus stays.
        assertEquals("[4]", shownTypes(activity, R.id.action_filter_bus).toString());

        // A full stop and a fresh start show the filter was saved outside the activity instead of
        // being kept only in memory.
        controller.pause().stop().destroy();
        controller = AppDriver.start();
        activity = controller.get();
        listAtChatelet(activity);
        assertEquals("[4]", shownTypes(activity, 0).toString());

        activity = controller.recreate().get();
        // After the rotation the filter is still bus only, so toggling metro gives [1, 4].
        assertEquals("[1, 4]", shownTypes(activity, R.id.action_filter_metro).toString());
    }

    @Test
    public void sensorReadingsTurnTheNeedles() {
        // The sensors are added before the app starts, so they are present when the activity
        // starts.
        SensorManager sensors = (SensorManager) mApp.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        TrackerListActivity activity = AppDriver.start().get();
        ListView list = listAtChatelet(activity);

        // Phone lying flat, magnetic north to its right: it heads west, azimuth 270.
        for (int i = 0; i < 40; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder
                    .newBuilder(magnetometer, new float[] {30, 0, -40}).build());
        }
        TransportationPoint point = (TransportationPoint) list.getItemAtPosition(1);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.3470);
        Location there = new Location(here);
        there.setLatitude(point.getLat());
        there.setLongitude(point.getLon());
        ImageView needle = (ImageView) list.getChildAt(1).findViewById(R.id.compass_needle);
        // The needle angle is the bearing from here to the row's point minus the 270° azimuth,
        // within 0.5°.
        assertEquals(here.bearingTo(there) - 270, needle.getRotation(), 0.5);
    }

    @Test
    public void rowTapOpensOrientationDialogThatClosesOnTap() {
        TrackerListActivity activity = AppDriver.start().get();
        ListView list = listAtChatelet(activity);
        // Taps the second row (position 1), which the dialog then reports as 86 m away.
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("86 m", ((TextView) dialog.findViewById(android.R.id.text2)).getText().toString());
        dialog.findViewById(R.id.compass_container).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void transitMapOpensFromMenuAndUpClosesIt() {
        TrackerListActivity activity = AppDriver.start().get();
        shadowOf(activity).clickMenuItem(R.id.action_transit_map);
        // The menu starts TransitMapActivity by an explicit intent, and the test builds that
        // activity from the same intent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransitMapActivity.class.getName(), intent.getComponent().getClassName());

        TransitMapActivity map = Robolectric.buildActivity(TransitMapActivity.class, intent).setup().get();
        assertTrue(((ImageView) map.findViewById(R.id.img)).getDrawable() != null);
        // The home (up) item finishes the map activity.
        shadowOf(map).clickMenuItem(android.R.id.home);
        assertTrue(map.isFinishing());
    }

    @Test
    public void aboutShowsVersion() {
        TrackerListActivity activity = AppDriver.start().get();
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A propos", shadowOf(about).getTitle().toString());
        assertTrue(shadowOf(about).getMessage().toString().contains("Version: 1.3.1"));
    }

    @Test
    public void noFixWithGpsOffOffersLocationSettings() {
        // Imports first so that start shows no loading dialog, which matters because
        // ProgressDialog extends AlertDialog and would otherwise be the latest alert dialog.
        new DataImporter().feedDatabase(mApp);
        LocationManager locations = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        AppDriver.start().pause().stop().destroy(); // left before its notice: shows none
        TrackerListActivity activity = AppDriver.start().get();

        // No notice appears at 19 s, but one more second, 20 s in all, brings it, so the notice
        // waits 20 s for a fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("Le GPS est d\u00e9sactiv\u00e9."));
        // The notice's positive button opens the system location settings.
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }
}
