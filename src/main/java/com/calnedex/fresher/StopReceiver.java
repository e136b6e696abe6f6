/*
 * Releases the shared MainEngine instance on every broadcast this receiver gets, whatever the
 * intent holds.
 */
package com.calnedex.fresher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.engine.MainEngine;

public class StopReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MainEngine.getInstance().release();
    }
}
