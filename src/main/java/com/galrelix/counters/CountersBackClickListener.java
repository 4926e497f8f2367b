/*
 * Click handler that makes a button act like the system Back key for SelectCountersActivity.
 */
package com.galrelix.counters;

import android.view.View;

class CountersBackClickListener implements View.OnClickListener
{
  final SelectCountersActivity activity;
  
  CountersBackClickListener(SelectCountersActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    activity.onBackPressed();
  }
}
