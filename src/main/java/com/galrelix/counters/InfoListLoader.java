/*
 * Builds the rows of the counter info table for the activity's counterId: it reads the counter
 * from the shared store, keeps resource defaults for any counter not found, turns each field into
 * a label/value item via createItem, and attaches a SimpleAdapter over those items to infoList.
 * Because it sets a list adapter, Android requires it to run on the UI thread. If the store is
 * null, infoItems is left as a new empty list and no adapter is set.
 */
package com.galrelix.counters;

import android.widget.SimpleAdapter;

import java.util.ArrayList;

/**
 * A separate task for loading information from database and visualizing it in the info table
 */
class InfoListLoader implements Runnable {

    /**
     * Parent activity
     */
    final InfoActivity activity;

    /**
     * Initialize loader
     *
     * @param a parent activity
     */
    InfoListLoader(InfoActivity a) {
        activity = a;
    }

    /**
     * Read default resource int value
     *
     * @param id resource identifier
     * @return resource value as integer
     */
    int getIntResource(int id) {
        // Reads a numeric default stored as a string resource; a value that does not parse, such
        // as "abc", yields 0 rather than an exception.
        String v = activity.getString(id);
        int tmp = 0;
        try {
            tmp = Integer.parseInt(v);
        } catch (NumberFormatException ignore) {
        }
        return tmp;
    }

    /**
     * Read records from DB and display them
     */
    @Override
    public void run() {

        String serial = "", code = "", name = "", inn = "", cPlace = "", cDate = "";
        // These defaults stay in place when no counter matches counterId, so the table still shows
        // a full set of rows.
        int cType = R.string.counter_M230, address = getIntResource(R.string.dft_net_addr);
        int level = getIntResource(R.string.dft_sec_level), psw = getIntResource(R.string.dft_sec_psw);
        boolean useTc = false, useIp = false;
        String ipAdr = "";
        int ipPort = 0;

        // A fresh list is assigned on each run, so rerunning rebuilds the rows instead of
        // appending to old ones.
        activity.infoItems = new ArrayList<>();
        if (MainActivity.counterStore != null) {
            Counter c = MainActivity.counterStore.findCounter(activity.counterId, null, null, null, null);
            if (c != null) {
                serial = c.serial;
                code = c.code;
                name = c.name;
                inn = c.inn;
                cPlace = c.location;
                // The last report date is looked up by the counter's rowId, not by the activity's
                // counterId.
                cDate = MainActivity.counterStore.lastReportDate(c.rowId);

                address = c.addr;
                level = c.level;
                psw = c.psw;
                useTc = c.useTc;
                // Type codes 0 to 3 pick a type label; any other code keeps the
                // R.string.counter_M230 default.
                switch (c.cType) {
                    case 0:
                        cType = R.string.counter_M230;
                        break;
                    case 1:
                        cType = R.string.counter_M233;
                        break;
                    case 2:
                        cType = R.string.counter_M234;
                        break;
                    case 3:
                        cType = R.string.counter_M236;
                        break;
                }
                useIp = c.useIp;
                ipAdr = c.ipAdr;
                ipPort = c.ipPort;
            }
            // The type label is resolved only after the switch, so an unknown code or a missing
            // counter shows the default type.
            String counterType = activity.getString(cType);
            // Row order is fixed here: identity fields, then last date, then connection and
            // security settings. The resulting list has fourteen rows.
            activity.infoItems.add(activity.createItem(R.string.serial_number, serial));
            activity.infoItems.add(activity.createItem(R.string.code, code));
            activity.infoItems.add(activity.createItem(R.string.company_title, name));
            activity.infoItems.add(activity.createItem(R.string.inn, inn));
            activity.infoItems.add(activity.createItem(R.string.company_location, cPlace));

            activity.infoItems.add(activity.createItem(R.string.last_date, cDate));
            activity.infoItems.add(activity.createItem(R.string.network_address, String.valueOf(address)));
            activity.infoItems.add(activity.createItem(R.string.security_level, String.valueOf(level)));
            activity.infoItems.add(activity.createItem(R.string.password, String.valueOf(psw)));

            activity.infoItems.add(activity.createItem(R.string.use_tc, activity.getString(useTc ? R.string.option_yes : R.string.option_no)));
            activity.infoItems.add(activity.createItem(R.string.counter_type, counterType));
            activity.infoItems.add(activity.createItem(R.string.use_ip, activity.getString(useIp ? R.string.option_yes : R.string.option_no)));
            activity.infoItems.add(activity.createItem(R.string.ip_adr, ipAdr));
            activity.infoItems.add(activity.createItem(R.string.ip_port, String.valueOf(ipPort)));

            // Each item's "name" and "message" entries are bound to R.id.name and R.id.value in
            // the two-line row layout.
            activity.adapter = new SimpleAdapter(activity, activity.infoItems,
                    R.layout.item2lines, new String[]{"name", "message"}, new int[]{R.id.name, R.id.value});
            activity.infoList.setAdapter(activity.adapter);
        }
    }
}
