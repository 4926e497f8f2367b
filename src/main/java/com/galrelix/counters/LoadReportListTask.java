/*
 * Fills the activity's report list for one counter. It counts that counter's reports in the store,
 * reads each one, and turns it into a date header and a line of four formatted values plus the
 * time span. It then binds the lines with a SimpleAdapter. The progress bar shows during loading,
 * and the empty-state text replaces the list when nothing is found.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
class LoadReportListTask implements Runnable
{
  final ReportActivity activity;
  final private String keyName;
  final private String keyMessage;
  final long counterId;
  
  LoadReportListTask(ReportActivity a, long id)
  {
    activity = a;
    counterId = id;
    keyName = "name";
    keyMessage = "message";
  }
  
  private String formatValue(int v)
  {
    // Zero is special-cased. Otherwise v is shown with four decimals, e.g. 12345 gives " 1.2345
    // /".
    if (v == 0) return " 0 /";
    return String.format(" %d.%04d /", v / 10000, v % 10000);
  }
  
  private Map createItem(String header, String message)
  {
    Map item = new HashMap<String, String>(2);
    item.put(keyName, header);
    item.put(keyMessage, message);
    return item;
  }
  
  @Override
  public void run()
  {
    activity.progressBar.setVisibility(View.VISIBLE);
    List items = new ArrayList();
    
    // The stored count also bounds the read loop, and nextReport returning null ends it early.
    activity.reportCount = MainActivity.counterStore.countReports(counterId, 0, 0, "lastDate,s_time", false);
    
    try
    {
      for (int i = 0; i < activity.reportCount; i++)
      {
        Report report = MainActivity.counterStore.nextReport();
        if (report == null) break;
        
        String msg = "";
        for (int j = 0; j < 4; j++)
        {
          msg += formatValue(report.values[j]);
        }
        // Drops the slash after the last value, e.g. " 1.2345 / 0 / 0 / 0 /" becomes " 1.2345 / 0
        // / 0 / 0 " before the unit is appended.
        if (msg.length() > 1) msg = msg.substring(0, msg.length() - 1);
        
        items.add(createItem(CounterStore.formatDate(report.lastDate),
                             report.startTime + "-" + report.endTime + " : " + msg + "кВт"));
      }
    }
    finally
    {
      // This is in finally so the report cursor is closed even if reading throws.
      MainActivity.counterStore.closeReportCursor();
    }
    
    SimpleAdapter adapter = new SimpleAdapter(activity, items, R.layout.item2lines_r,
      new String[] {keyName, keyMessage}, new int[] {R.id.name, R.id.value});
    activity.reportList.setAdapter(adapter);
    if (adapter.isEmpty())
    {
      activity.reportList.setVisibility(View.GONE);
      activity.noReportsText.setVisibility(View.VISIBLE);
    }
    else
    {
      activity.reportList.setVisibility(View.VISIBLE);
      activity.noReportsText.setVisibility(View.GONE);
    }
    activity.progressBar.setVisibility(View.GONE);
  }
  
}
