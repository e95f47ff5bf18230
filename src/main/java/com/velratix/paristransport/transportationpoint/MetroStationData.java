/*
 * Holds the line numbers of a metro station and reports data type 1. Lines keep the order they
 * were added in, and duplicates are not filtered out.
 */
package com.velratix.paristransport.transportationpoint;

import java.util.ArrayList;
import java.util.List;

public class MetroStationData implements SpecializedData {
	private List<Integer> mLines;

	public MetroStationData() {
		mLines = new ArrayList<Integer>(2);
	}

	public void addLine(int line) {
		mLines.add(line);
	}

	public void clearLines() {
		mLines.clear();
	}

	public int getLinesCount() {
		return mLines.size();
	}

	/**
	 * id is a list index from 0 to getLinesCount minus one.
	 */
	public int getLineNumber(int id) {
		return mLines.get(id);
	}

	public int getDataType() {
		return 1;
	}
}
