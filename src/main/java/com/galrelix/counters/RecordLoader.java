package com.galrelix.counters;

import java.util.ArrayList;

/**
 * Reads each of the selected counters in turn
 */
class RecordLoader implements Runnable {

    /**
     * Parent activity
     */
    final ReadActivity activity;
    /**
     * ID array for currently loaded records
     */
    final ArrayList ids;

    /**
     * Initialize parent
     *
     * @param a parent activity
     * @param i list receiving ids of successfully read counters
     */
    RecordLoader(ReadActivity a, ArrayList i) {
        activity = a;
        ids = i;
    }

    /**
     * Load each counter from selected by user
     */
    @Override
    public void run() {
        int total = activity.counterIds.length;
        int count = 1;
        for (long counterId : activity.counterIds) {
            // Cancellation is checked only between counters, so a read in progress is finished.
            if (activity.cancelled) break;
            activity.counterId = counterId;
            Counter c = MainActivity.counterStore.findCounter(activity.counterId, null, null, null, null);
            if (c != null) {
                // Values are narrowed to byte. For example, 200 becomes -56.
                activity.address = (byte) c.addr;
                activity.level = (byte) c.level;
                activity.password = c.psw;
                activity.useNetwork = c.useIp;
                activity.ipAddress = c.ipAdr;
                activity.tcpPort = c.ipPort;
                activity.deviceSerial = CounterStore.parseIntSafe(c.serial);
                activity.coefficientEnabled = c.useTc;
                activity.memoryType = c.cType;
                // The counter advances only for found counters, so with missing ids the header
                // never reaches total/total.
                if (activity.multiCounter) {
                    String headStr = activity.getString(R.string.title_activity_read) + " (" + count + "/" + total + ")";
                    count++;
                    // The header is changed through runOnUiThread because views may only be
                    // touched on the UI thread.
                    activity.runOnUiThread(new ProgressTextUpdater(this, headStr));
                }
                // Only counters whose read job returns true are collected.
                if (activity.runReadJob()) ids.add(activity.counterId);
            }
        }
    }
}
