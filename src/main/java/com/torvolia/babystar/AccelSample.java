package com.torvolia.babystar;

/**
 * One accelerometer change: previous minus current reading per axis, stamped with wall-clock
 * milliseconds.
 */
public class AccelSample {
	public AccelSample(float deltaX2, float deltaY2, float deltaZ2, long time) {
		deltaX = deltaX2;
		deltaY = deltaY2;
		deltaZ = deltaZ2;
		timestamp = time;
	}

	public float deltaX;
	public float deltaY;
	public float deltaZ;
	
	public long timestamp;
	
}
