/*
 * Type-specific payload of a point. getDataType gives the code stored in the database.
 */
package com.velratix.paristransport.transportationpoint;

public interface SpecializedData {
	public int getDataType();
}
