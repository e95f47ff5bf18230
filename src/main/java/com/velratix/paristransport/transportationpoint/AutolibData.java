/*
 * Marks an Autolib point as data type 3 and inherits the vehicle stock field of VelibData.
 */
package com.velratix.paristransport.transportationpoint;

public class AutolibData extends VelibData {
	public int getDataType() {
		return 3;
	}
}
