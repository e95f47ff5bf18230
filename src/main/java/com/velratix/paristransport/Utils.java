package com.velratix.paristransport;

import android.location.Location;

public class Utils {

    /** True when there is no fix yet, or when the new fix is newer or more accurate. */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        return currentBestLocation == null
                || location.getTime() > currentBestLocation.getTime()
                || location.getAccuracy() < currentBestLocation.getAccuracy();
    }
}
