/*
 * Plain holder for a station's vehicle count, name, number of spots and operating state, carried
 * by a VelibData. Each field keeps its Java default until set.
 */
package com.velratix.paristransport.transportationpoint;

public class VehicleStock {
	private int mVehicles;
	private String mName;
	private int mSpots;
	private boolean mInOperation;

	public int getVehicles() {
		return mVehicles;
	}

	public void setVehicles(int vehicles) {
		this.mVehicles = vehicles;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public int getSpots() {
		return mSpots;
	}

	public void setSpots(int spots) {
		this.mSpots = spots;
	}

	public boolean isInOperation() {
		return mInOperation;
	}

	public void setInOperation(boolean inOperation) {
		this.mInOperation = inOperation;
	}

}
