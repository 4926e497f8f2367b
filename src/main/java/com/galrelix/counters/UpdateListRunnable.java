/*
 * Shows the loaded counters on the selection screen. An empty list shows the empty view in place
 * of the list; otherwise a new CounterAdapter over the same list replaces the old adapter. It
 * touches views, so it must run on the UI thread.
 */
package com.galrelix.counters;

import android.view.View;

import java.util.List;

class UpdateListRunnable implements Runnable
{
    final SelectCountersActivity activity;
    final List items;
    
    UpdateListRunnable(SelectCountersActivity activity, List items)
    {
        this.activity = activity;
        this.items = items;
    }
    
    @Override
    public void run()
    {
        if(items.size() == 0)
        {
            activity.emptyView.setVisibility(View.VISIBLE);
            activity.listView.setVisibility(View.GONE);
        }
        else
        {
            activity.emptyView.setVisibility(View.GONE);
            activity.listView.setVisibility(View.VISIBLE);
            activity.adapter = new CounterAdapter(activity, activity, items);
            activity.listView.setAdapter(activity.adapter);
        }
    }
}
