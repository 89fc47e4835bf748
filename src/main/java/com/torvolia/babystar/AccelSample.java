/*
 * Holds one accelerometer change: the per-axis difference between two consecutive readings and
 * when it was taken.
 */
package com.torvolia.babystar;

public class AccelSample {
	public AccelSample(float deltaX, float deltaY, float deltaZ, long timestamp) {
		this.deltaX = deltaX;
		this.deltaY = deltaY;
		this.deltaZ = deltaZ;
		this.timestamp = timestamp;
	}

	public float deltaX;
	public float deltaY;
	public float deltaZ;
	
	public long timestamp;
	
}
