/*
 * Holds one counter row for the selection list. The selected flag is flipped by the row checkbox
 * and read by CounterAdapter.getSelectedItems, while enabled is filled from the counter's useIp
 * flag when LoadCountersTask builds the item.
 */
package com.galrelix.counters;

class CounterItem
{
    final SelectCountersActivity activity;
    long id;
    String serial;
    String name;
    String location;
    String lastDate;
    boolean selected;
    boolean enabled;

    public CounterItem(SelectCountersActivity activity, long id, String serial, String name
            , String location
            , String lastDate
            , boolean selected
            , boolean enabled) {
        this.activity = activity;
        this.id = id;
        this.serial = serial;
        this.name = name;
        this.location = location;
        this.lastDate = lastDate;
        this.selected = selected;
        this.enabled = enabled;
    }
}
