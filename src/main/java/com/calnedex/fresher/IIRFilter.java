/*
 * Java side of a native IIR filter: the constructor creates the native object, and updateFilter()
 * pushes the current type, order, cutoff and resonance to it.
 */
package com.calnedex.fresher;

public class IIRFilter extends Filter {
	public final native long createHandle();

	public static final int DEFAULT_MODE = 0;
	public double cutoff = 0.0;
	public double resonance = 0.7;
	public int order;
	public int type;

	public IIRFilter() {
		super();
		handle = createHandle();
	}

	public native void updateParameter(long handle, int samplingFrequency, int type, int order, double cutoff, double resonance);

	public void updateFilter() {
		// Always uses a sampling frequency of 48000, whatever the stream's real rate is.
		updateParameter(handle, 48000, type, order, cutoff, resonance);
	}

	static {
		System.loadLibrary("native-lib");
	}
}
