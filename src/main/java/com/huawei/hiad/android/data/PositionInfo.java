/*
 * An immutable latitude and longitude pair, filled from an android.location.Location in degrees.
 */
package com.huawei.hiad.android.data;

/**
 * The last known position of the device.
 */
public class PositionInfo {
	public final double latitude;
	public final double longitude;

	public PositionInfo(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
