/*
 * Base for native filters: it loads native-lib and holds a native handle that starts at zero.
 */
package com.calnedex.fresher;

public abstract class Filter {

    static {
        System.loadLibrary("native-lib");
    }

    public long handle = 0;

    public final native void nativeAddFilter(long filterHandle, long inputHandle);
    public final native void nativeReset(long ptr);
}
