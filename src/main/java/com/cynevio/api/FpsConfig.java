/*
 * Plain holder for a finger count and a one-byte timeout, set through the constructor or the
 * setters.
 */
package com.cynevio.api;

public class FpsConfig {
	int noOfFinger;
	byte timeOut;

	public FpsConfig(int noOfFinger, byte timeOut) {
		this.noOfFinger = noOfFinger;
		this.timeOut = timeOut;
	}

	/**
	 * Leaves both values at 0.
	 */
	public FpsConfig() {
	}

	public int getNoOfFinger() {
		return noOfFinger;
	}

	public byte getTimeOut() {
		return timeOut;
	}

	public void setNoOfFinger(int noOfFinger) {
		this.noOfFinger = noOfFinger;
	}

	public void setTimeOut(byte timeOut) {
		this.timeOut = timeOut;
	}

}
