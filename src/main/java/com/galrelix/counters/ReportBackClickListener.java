/*
 * Click handler that makes a button act like the system Back key for ReportActivity.
 */
package com.galrelix.counters;

import android.view.View;

class ReportBackClickListener implements View.OnClickListener
{
  final ReportActivity activity;
  
  ReportBackClickListener(ReportActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    activity.onBackPressed();
  }
}
