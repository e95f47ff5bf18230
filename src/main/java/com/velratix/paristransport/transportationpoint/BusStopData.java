/*
 * Marks a bus stop as data type 4 and reuses the line list of MetroStationData.
 */
package com.velratix.paristransport.transportationpoint;

public class BusStopData extends MetroStationData {
	public int getDataType() {
		return 4;
	}
}
