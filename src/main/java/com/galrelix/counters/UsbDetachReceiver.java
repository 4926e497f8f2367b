/*
 * Broadcast handler tied to one ReadActivity. On receipt it closes that activity's DeviceReader,
 * when one is set, and raises the activity's cancelled flag.
 */
package com.galrelix.counters;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stops the read when the USB adapter is pulled out, as ReadActivity.onPause does.
 */
class UsbDetachReceiver extends BroadcastReceiver {

    final ReadActivity activity;

    UsbDetachReceiver(ReadActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The reader may not be set yet; only the flag changes then.
        if (activity.reader != null)
            activity.reader.close();
        activity.cancelled = true;
    }
}
