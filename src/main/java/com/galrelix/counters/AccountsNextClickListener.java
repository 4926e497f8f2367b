/*
 * Collects the names of the checked accounts. If any are checked, it opens ReportActivity with
 * report action 6, the date range, the activity's counter ids and those names. With none checked
 * it shows a short toast instead.
 */
package com.galrelix.counters;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

class AccountsNextClickListener implements View.OnClickListener
{
  final SelectAccountsActivity activity;
  
  AccountsNextClickListener(SelectAccountsActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    // Before an adapter is attached there are no items to read, so the click does nothing.
    if (activity.adapter == null) return;
    
    ArrayList<AccountItem> list = activity.adapter.getCheckedItems();
    String accountIds[] = new String[list.size()];
    int i = 0;
    for (AccountItem item : list) accountIds[i++] = item.name; 
    // i now equals the number of checked names, so zero means nothing was ticked.
    if (i > 0)
    {
      Intent intent = new Intent(activity, ReportActivity.class);
      intent = intent.putExtra("report_action", 6);
      intent = intent.putExtra("start", activity.startDate);
      intent = intent.putExtra("end", activity.endDate);
      // The activity's counterIds go under "c_list" and the checked names under "a_list".
      intent = intent.putExtra("c_list", activity.counterIds);
      intent = intent.putExtra("a_list", accountIds);
      activity.startActivity(intent);
    }
    else
    {
      Toast.makeText(activity, R.string.no_selected, Toast.LENGTH_SHORT).show();
    }
  }
}
