/*
 * Builds the setup screen's settings list from the stored sender record and MainActivity settings,
 * then attaches a SimpleAdapter showing each item's "name" and "message" values. It replaces
 * activity.items and activity.adapter, so any earlier adapter is dropped.
 */
package com.galrelix.counters;

import android.widget.SimpleAdapter;

import java.util.ArrayList;

class PopulateSetupRunnable implements Runnable
{
    final SetupActivity activity;
    
    PopulateSetupRunnable(SetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.items = new ArrayList();
        CounterEditor ce = MainActivity.counterStore.loadSender();
        String portSettings;
        String inn;
        String ser;
        boolean enabled;
        // With no stored sender, every text field is empty and the enabled flag is off.
        if(ce == null)
        {
            ser = "";
            inn = "";
            portSettings = "";
            enabled = false;
        }
        else
        {
            ser = ce.serial == null ? "" : ce.serial;
            inn = ce.inn == null ? "" : ce.inn;
            portSettings = ce.location == null ? "" : ce.location;
            enabled = ce.enabled;
        }
        // Empty port settings, whether missing or stored blank, show the default parameters from
        // resources.
        if(portSettings.isEmpty())
            portSettings = activity.getString(R.string.dft_comm_param);
        // The order of these adds fixes the list positions 0 to 6 that SetupItemClickListener
        // switches on. Position 4 is group by account, 5 is profile time and 6 is profile type.
        activity.items.add(activity.buildItem(R.string.sender, ser));
        activity.items.add(activity.buildItem(R.string.inn, inn));
        activity.items.add(activity.buildItem(R.string.sommer_time
                , activity.getString(enabled ? R.string.option_yes : R.string.option_no)));
        activity.items.add(
            activity.buildItem(R.string.port_settings, portSettings));
        activity.items.add(
            activity.buildItem(R.string.group_by_account, activity.getString(MainActivity.gaEnabled ? R.string.option_yes : R.string.option_no)));
        // Any refreshPeriod under 60 shows the 30 minute option. For example, 30 gives the 30m
        // option and 60 gives the 60m option.
        activity.items.add(
            activity.buildItem(R.string.profile_time, 
                activity.getString(MainActivity.refreshPeriod < 60 ? R.string.option_30m : R.string.option_60m)));
        activity.items.add(activity.buildItem(R.string.profile_type, activity.getEnergyOptions()));

        activity.adapter =
            new SimpleAdapter(activity, activity.items, R.layout.item2lines,
                new String[] { "name", "message" }, new int[] { R.id.name, R.id.value });
        activity.settingsList.setAdapter(activity.adapter);
    }  
}
