/*
 * Goes Back from the report activity once the report-count message closes, whatever the result.
 */
package com.galrelix.counters;

class ReportDoneCallback extends ResultCallback
{
  final ReportDateRangeTask task;
  
  ReportDoneCallback(ReportDateRangeTask t)
  {
    task = t;
  }
  
  @Override
  void onResult(DialogResult result)
  {
    task.activity.onBackPressed();
  }
}
