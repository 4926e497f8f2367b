/*
 * Tells the setup list adapter that its data changed. As a Runnable it can be posted to the UI
 * thread that owns the list.
 */
package com.galrelix.counters;

class NotifyAdapterRunnable implements Runnable
{
    final SetupActivity activity;

    NotifyAdapterRunnable(SetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.adapter.notifyDataSetChanged();
    }
}
