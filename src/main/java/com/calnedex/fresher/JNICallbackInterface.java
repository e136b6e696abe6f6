/*
 * Callback that native code calls with an integer notification; @Keep stops code shrinking from
 * renaming or removing it.
 */
package com.calnedex.fresher;

import androidx.annotation.Keep;

public interface JNICallbackInterface {
	@Keep
	void JNICallback(int notification);
}
