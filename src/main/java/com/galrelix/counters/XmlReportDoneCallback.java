/*
 * Goes Back from the report activity once the XML file-count message closes, whatever the result.
 */
package com.galrelix.counters;

class XmlReportDoneCallback extends ResultCallback
{
  final XmlReportWriter task;
  
  XmlReportDoneCallback(XmlReportWriter t)
  {
    task = t;
  }
  
  @Override
  void onResult(DialogResult result)
  {
    task.activity.onBackPressed();
  }
}
