/*
 * Waits for the activity's worker thread, then copies the selected counter ids into a long array
 * on the activity. It returns them under c_list with OK, or with CANCELED if the activity was
 * cancelled or the wait was interrupted, and then finishes the activity.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;

class ReadResultTask implements Runnable
{
  final ReadActivity activity;
  final ArrayList selectedIds;
  
  ReadResultTask(ReadActivity a, ArrayList ids)
  {
    activity = a;
    selectedIds = ids;
  }
  
  @Override
  public void run()
  {
    try
    {
      activity.workerThread.join();
    }
    catch (InterruptedException e)
    {
      activity.cancelled = true;
    }
    
    activity.counterIds = new long[selectedIds.size()];
    int i = 0;
    for (Object o : selectedIds)
    {
      long id = (Long) o;
      activity.counterIds[i] = id;
      i++;
    }
    
    Intent intent = new Intent();
    intent.putExtra("c_list", activity.counterIds);
    activity.setResult(activity.cancelled ? Activity.RESULT_CANCELED : Activity.RESULT_OK, intent);
    activity.finish();
  }
}
