/*
 * Turns the selected counters into an id array and picks the next step. In multiRead mode that is
 * the date picker. Otherwise it is SelectAccountsActivity when MainActivity.gaEnabled is set, or
 * ReportActivity with report action 5. The start and end dates go along with the ids, and with
 * nothing selected a toast is shown instead.
 */
package com.galrelix.counters;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

class CountersNextClickListener implements View.OnClickListener
{
  final SelectCountersActivity activity;
  
  CountersNextClickListener(SelectCountersActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    // Просматриваем список счётчиков
    ArrayList list = activity.adapter.getSelectedItems();
    // The array is sized to the selection, so after the loop i equals its length and zero means
    // none selected.
    long counterIds[] = new long[list.size()];
    int i = 0;
    for (Object o : list)
    {
      CounterItem item = (CounterItem) o;
      counterIds[i++] = item.id;
    }
    
    if (i > 0)
    {
      if (activity.multiRead)
      {
        // GetDateActivity.counterId is reset to -1 before the date picker opens with request code
        // 1. The ids are not passed on this path.
        GetDateActivity.counterId = -1;
        GetDateActivity.launch(activity, R.string.gda_do_read, activity.requestDates);
      }
      else if (MainActivity.gaEnabled)
      {
        // The account step gets the same start, end and c_list extras that the direct report path
        // below sends.
        Intent intent = new Intent(activity, SelectAccountsActivity.class);
        intent = intent.putExtra("start", activity.startDate);
        intent = intent.putExtra("end", activity.endDate);
        intent = intent.putExtra("c_list", counterIds);
        activity.startActivity(intent);
      }
      else
      {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent = intent.putExtra("report_action", 5);
        intent = intent.putExtra("start", activity.startDate);
        intent = intent.putExtra("end", activity.endDate);
        intent = intent.putExtra("c_list", counterIds);
        activity.startActivity(intent);
      }
    }
    else
    {
      Toast.makeText(activity, R.string.no_selected, Toast.LENGTH_SHORT).show();
    }
  }
}
