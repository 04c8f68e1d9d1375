/*
 * Holds one band's lower and upper limits, calling frequency, display offset string and name. All
 * are set once in the constructor and read back through getters.
 */
package com.peltaren.android.hs3;

public class BandData {

	private int upper;
	private int lower;
	private int callingQRG;
	private String bandOffset;
	private String name;
	
	public BandData(int index, int lower, int upper, int callingQRG, String bandOffset, String name) {
		this.upper = upper;
		this.lower = lower;
		this.callingQRG = callingQRG;
		this.bandOffset = bandOffset;
		this.name = name;
		
	}
	public int getUpper() {
		return upper;
	}
	public int getLower() {
		return lower;
	}
	public int getCallingQrg() {
		return callingQRG;
	}
	/**
	 * ADSkin.setDisplayedFrequency prepends this to the five-digit padded frequency.
	 */
	public String getBandOffset() {
		return bandOffset;
	}
	public String getName() {
		return name;
	}
}
