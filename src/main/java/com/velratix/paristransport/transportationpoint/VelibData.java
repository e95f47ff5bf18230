/*
 * Marks a Velib station as data type 2 and carries its VehicleStock, which stays null on points
 * rebuilt from the local database.
 */
package com.velratix.paristransport.transportationpoint;

public class VelibData implements SpecializedData {
	private VehicleStock mVehicleStock;

	public VehicleStock getVehicleStock() {
		return mVehicleStock;
	}

	public void setVehicleStock(VehicleStock vehicleStock) {
		mVehicleStock = vehicleStock;
	}

	public int getDataType() {
		return 2;
	}
}
