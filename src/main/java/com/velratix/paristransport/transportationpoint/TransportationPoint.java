/*
 * Plain holder for one point's global id, name, technical name, coordinates and optional
 * type-specific payload. The global id is the value that links the point's rows in the point table
 * and the line table when it is stored locally.
 */
package com.velratix.paristransport.transportationpoint;

public class TransportationPoint {
	private SpecializedData mSpecializedData;
	/**
	 * LocalDataSource neither stores nor restores this value, so it stays 0 on points read back
	 * from the database.
	 */
	private int mDist;
	private int mGlobalId;
	private String mName;
	private String mTechName;
	private double mLon;
	private double mLat;

	public SpecializedData getSpecializedData() {
		return mSpecializedData;
	}

	public void setSpecializedData(SpecializedData specializedData) {
		this.mSpecializedData = specializedData;
	}

	public int getDist() {
		return mDist;
	}

	public void setDist(int dist) {
		this.mDist = dist;
	}

	public int getGlobalId() {
		return mGlobalId;
	}

	public void setGlobalId(int globalId) {
		this.mGlobalId = globalId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getTechnicalName() {
		return mTechName;
	}

	public void setTechnicalName(String name) {
		mTechName = name;
	}

	public double getLon() {
		return mLon;
	}

	public void setLon(double lon) {
		this.mLon = lon;
	}

	public double getLat() {
		return mLat;
	}

	public void setLat(double lat) {
		this.mLat = lat;
	}

}
