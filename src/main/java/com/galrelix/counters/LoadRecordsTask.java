/*
 * Loads the counter list in an AsyncTask: doInBackground runs loadRecords off the UI thread, and
 * onPostExecute passes the result to showRecords on the UI thread. loadRecords also refreshes the
 * static USB manager and device fields in MainActivity before reading counters in the order chosen
 * by the static displayMode and sortDescending settings.
 */
package com.galrelix.counters;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads records from database in a separate thread and visualizes them in a table
 */
class LoadRecordsTask extends AsyncTask<Void, Void, List> {

    /**
     * Parent activity
     */
    final MainActivity activity;

    /**
     * Initialize task with MainActivity as its owner
     *
     * @param a parent activity instance
     */
    LoadRecordsTask(MainActivity a) {
        super();
        activity = a;
    }

    /**
     * Load records and append them to the list
     *
     * @return result list
     */
    protected List loadRecords(Void... params) {
        MainActivity.usbDevice = null;
        MainActivity.usbManager = null;
        System.gc();
        MainActivity.usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        if (MainActivity.usbManager != null) {
            // Each attached device overwrites the previous one, so with several devices the last
            // one iterated is kept; with none the field stays null and an error is logged.
            for (UsbDevice d : MainActivity.usbManager.getDeviceList().values()) {
                MainActivity.usbDevice = d;
            }
        }
        if (MainActivity.usbDevice == null) {
            Log.e("MainActivity", "Usb device not found");
        }
        String orderFld;
        // Mode 1 sorts by name, 2 by location, 3 by last date; every other value sorts by serial.
        switch (MainActivity.displayMode) {
            case 1:
                orderFld = "name";
                break;
            case 2:
                orderFld = "location";
                break;
            case 3:
                orderFld = "lastDate";
                break;
            default:
                orderFld = "serial";
                break;
        }
        List records = new ArrayList();
        int count = MainActivity.counterStore.countCounters(orderFld, MainActivity.sortDescending);
        try {
            // The loop stops after count counters or at the first null, whichever comes first, so
            // a short cursor cannot loop forever.
            while (count > 0) {
                Counter c = MainActivity.counterStore.nextCounter();
                if (c != null) {
                    String lastDate = MainActivity.counterStore.lastReportDate(c.rowId);
                    records.add(new RecordItem(activity, c.serial, c.name, c.location, lastDate));
                    count--;
                } else {
                    break;
                }
            }
        } finally {
            // Closing in finally releases the counter cursor even when a lookup throws mid-loop.
            MainActivity.counterStore.closeCounterCursor();
        }
        return records;
    }

    /**
     * Put table on screen
     *
     * @param result result list (may be empty)
     */
    protected void showRecords(List result) {
        // This runs on the UI thread, so the progress bar can be hidden and the rows built safely
        // here.
        activity.progressBar.setVisibility(View.GONE);
        activity.buildRows(result);
    }

    @Override
    protected List doInBackground(Void... params) {
        return loadRecords(params);
    }

    @Override
    protected void onPostExecute(List res) {
        showRecords(res);
    }
}
