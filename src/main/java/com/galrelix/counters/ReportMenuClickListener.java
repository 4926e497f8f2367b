/*
 * Opens the report popup menu next to the clicked view; ReportActivity itself receives the chosen
 * menu item.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.PopupMenu;

class ReportMenuClickListener implements View.OnClickListener
{
  final ReportActivity activity;
  
  ReportMenuClickListener(ReportActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    PopupMenu pm = new PopupMenu(activity, view);
    pm.setOnMenuItemClickListener(activity);
    pm.getMenuInflater().inflate(R.menu.report, pm.getMenu());
    pm.show();
  }
}
