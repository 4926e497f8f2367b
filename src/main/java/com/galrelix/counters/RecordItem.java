package com.galrelix.counters;

/**
 * Single record viewed as a single Java object
 */
class RecordItem {
    /**
     * Parent
     */
    final MainActivity activity;
    /**
     * Serial number field
     */
    String serial;
    /**
     * Counter owner (company, etc)
     */
    String name;
    /**
     * Physical location: town, address, etc.
     */
    String location;
    /**
     * Calendar: date of last reading
     */
    String lastDate;

    /**
     * All values are stored exactly as given.
     */
    public RecordItem(MainActivity a, String s, String n, String l, String ld) {
        activity = a;
        serial = s;
        name = n;
        location = l;
        lastDate = ld;
    }
}
