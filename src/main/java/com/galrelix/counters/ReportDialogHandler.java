/*
 * Handler that acts on the activity's current dialog on its own thread. what 1 shows it, 2 sets
 * its message from the data key "2", and 3 dismisses it; other codes are ignored.
 */
package com.galrelix.counters;

import android.os.Handler;
import android.os.Message;

class ReportDialogHandler extends Handler
{
  final ReportActivity activity;
  
  ReportDialogHandler(ReportActivity a)
  {
    activity = a;
  }
  
  @Override
  public void handleMessage(Message msg)
  {
    // Ошибки работы с диалогом игнорируются
    try
    {
      switch (msg.what)
      {
        case 1:
          activity.dialog.show(activity.getFragmentManager(), "report");
          break;
        case 2:
          activity.dialog.setMessage(msg.getData().getString("2"));
          break;
        case 3:
          activity.dialog.dismiss();
          break;
      }
    }
    catch (Exception e)
    {
      return;
    }
  }
}
