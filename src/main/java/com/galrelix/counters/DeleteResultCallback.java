/*
 * Whatever closes the delete outcome message, this goes Back from the report activity.
 */
package com.galrelix.counters;

class DeleteResultCallback extends ResultCallback
{
  final DeleteReportsCallback task;
  
  DeleteResultCallback(DeleteReportsCallback t)
  {
    task = t;
  }
  
  @Override
  void onResult(DialogResult result)
  {
    task.activity.onBackPressed();
  }
}
