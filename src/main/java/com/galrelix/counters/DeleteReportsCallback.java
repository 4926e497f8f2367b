/*
 * Runs after the delete-reports confirmation. On OK it deletes the reports in the date range from
 * the counter store, then shows the outcome in a message whose closing goes Back through
 * DeleteResultCallback.
 */
package com.galrelix.counters;

class DeleteReportsCallback extends ResultCallback
{
  final ReportActivity activity;
  final boolean allCounters;
  final long startDate;
  final long endDate;
  
  DeleteReportsCallback(ReportActivity a, boolean ac, long s, long e)
  {
    activity = a;
    allCounters = ac;
    startDate = s;
    endDate = e;
  }
  
  @Override
  void onResult(DialogResult result)
  {
    if (result == DialogResult.OK)
    {
      // Id 0 is passed when allCounters is set; otherwise the activity's current counter is used.
      long id = allCounters ? 0 : activity.counterId;
      int msgId = MainActivity.counterStore.deleteReports(id, startDate, endDate) ? R.string.ok : R.string.error;
      MessageDialog dlg = new MessageDialog(activity.getString(R.string.delete_reports),
                                            activity.getString(msgId));
      dlg.setCallback(new DeleteResultCallback(this));
      dlg.show(activity.getFragmentManager(), "del_reports_res");
    }
  }
}
