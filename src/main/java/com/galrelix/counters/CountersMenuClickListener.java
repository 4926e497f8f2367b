/*
 * Opens a popup menu for SelectCountersActivity, using selcntread in multiRead mode and selcnt
 * otherwise; the activity handles the chosen item.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.PopupMenu;

class CountersMenuClickListener implements View.OnClickListener
{
  final SelectCountersActivity activity;
  
  CountersMenuClickListener(SelectCountersActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    PopupMenu pm = new PopupMenu(activity, view);
    pm.setOnMenuItemClickListener(activity);
    pm.getMenuInflater().inflate(activity.multiRead ? R.menu.selcntread : R.menu.selcnt, pm.getMenu());
    pm.show();
  }
}
