/*
 * Runnable that shows the loaded accounts. An empty list reveals the empty-state view and hides
 * the list. Otherwise a new AccountsAdapter over the list is stored on the activity, where the
 * Next handler reads it, and is attached to the list view.
 */
package com.galrelix.counters;

import android.view.View;

import java.util.List;

class AccountsListUpdater implements Runnable
{
  final SelectAccountsActivity activity;
  final List accounts;
  
  AccountsListUpdater(SelectAccountsActivity a, List acc)
  {
    activity = a;
    accounts = acc;
  }
  
  @Override
  public void run()
  {
    // Строим своё содержимое
    if (accounts.size() == 0)
    {
      activity.emptyView.setVisibility(View.VISIBLE);
      activity.listView.setVisibility(View.GONE);
    }
    else
    {
      activity.emptyView.setVisibility(View.GONE);
      activity.listView.setVisibility(View.VISIBLE);
      
      activity.adapter = new AccountsAdapter(activity, activity, accounts);
      activity.listView.setAdapter(activity.adapter);
    }
  }
}
