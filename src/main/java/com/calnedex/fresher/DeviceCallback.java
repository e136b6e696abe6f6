/*
 * Listener that AudioStream notifies on a native device status change; @Keep keeps the method
 * through code shrinking.
 */
package com.calnedex.fresher;

import androidx.annotation.Keep;

public interface DeviceCallback {

    @Keep
    void onDeviceStatusChange();
}
