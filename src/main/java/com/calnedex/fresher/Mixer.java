/*
 * Java wrapper for a native mixer whose left and right inputs are set from other callbacks' native
 * handles.
 */
package com.calnedex.fresher;

import app.engine.AudioCallback;

/**
 * Wraps a native mixer; the native handle is its callback handle.
 */
public class Mixer implements AudioCallback {
	public long handle;

	public Mixer() {
		// Create native object
		handle = nativeCreateHandle();
	}

	public static native long nativeCreateHandle();
	public static native void nativeSetLeftInput(long handle, long otherHandle);
	public static native void nativeSetRightInput(long handle, long otherHandle);

	@Override
	public long getHandle() {
		return handle;
	}

	public void setLeftInput(AudioCallback input) {
		// A zero handle skips the native call entirely.
		if (handle == 0)
			return;

		// A null input passes 0; any non-null input is cast to Track, so other AudioCallback types
		// throw ClassCastException.
		nativeSetLeftInput(handle, (input != null) ? ((Track)input).handle : 0);
	}

	public void setRightInput(AudioCallback input) {
		if (handle == 0)
			return;

		nativeSetRightInput(handle, (input != null) ? ((Track)input).handle : 0);
	}

	static {
		System.loadLibrary("native-lib");
	}
}
