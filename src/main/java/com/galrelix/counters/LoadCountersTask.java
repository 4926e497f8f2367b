/*
 * Loads the counters for the selection screen on a background thread and hands them to
 * SelectCountersActivity on the UI thread. Counters come from the shared counter store, sorted by
 * the field the display mode puts first. In multi-read mode every counter is listed; otherwise
 * only those whose ids counterIdsInRange returns for the activity's date range. Every item starts
 * selected.
 */
package com.galrelix.counters;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class LoadCountersTask extends AsyncTask
{
    final SelectCountersActivity activity;

    LoadCountersTask(SelectCountersActivity activity)
    {
        this.activity = activity;
    }
    
    protected List loadCounters(Void... args)
    {
        // Mode 1 sorts by name, 2 by location, 3 by last date, and anything else by serial, the
        // same field CounterAdapter puts in the row header.
        String sortOrder;
        switch(MainActivity.displayMode)
        {
            case 1:
                sortOrder = "name";
                break;
            case 2:
                sortOrder = "location";
                break;
            case 3:
                sortOrder = "lastDate";
                break;
            default:
                sortOrder = "serial";
                break;
        }
        List items = new ArrayList();
        // countCounters is called before nextCounter and gives the number of rows to walk. The
        // loop also stops early if nextCounter returns null.
        int count = MainActivity.counterStore.countCounters(sortOrder, MainActivity.sortDescending);
        if(!activity.multiRead)
            activity.counterIds = MainActivity.counterStore.counterIdsInRange(activity.startDate, activity.endDate);
        try
        {
            if(activity.multiRead || activity.counterIds != null)
            {
                for(; count > 0; --count)
                {
                    Counter c = MainActivity.counterStore.nextCounter();
                    if(c == null)
                        return items;
                    boolean add = true;
                    if(!activity.multiRead)
                    {
                        add = false;
                        // This is a linear search, so each counter costs one pass over the id
                        // list.
                        for(long id : activity.counterIds)
                            if(id == c.rowId)
                            {
                                add = true;
                                break;
                            }
                    }
                    if(add)
                    {
                        String lastDate = MainActivity.counterStore.lastReportDate(c.rowId);
                        // The enabled flag takes the counter's useIp value.
                        items.add(new CounterItem(activity, c.rowId, c.serial, c.name, c.location, lastDate, true, c.useIp));
                    }                
                }
            }
        }
        finally
        {
            // Runs on every exit, including the early return and exceptions.
            MainActivity.counterStore.closeCounterCursor();
        }
        return items;
    }
    
    protected void showResult(List items)
    {
        // Called from onPostExecute on the UI thread, so it may touch the progress bar directly.
        activity.progressBar.setVisibility(View.GONE);
        activity.showCounters(items);
    }
    
    /**
     * Runs loadCounters off the UI thread. AsyncTask then delivers the list to onPostExecute on
     * the UI thread.
     */
    @Override
    protected Object doInBackground(Object[] args)
    {
        return loadCounters();
    }
    
    @Override
    protected void onPostExecute(Object result)
    {
        showResult((List)result);
    }
}
