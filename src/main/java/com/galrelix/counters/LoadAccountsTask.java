/*
 * Background task that reads account codes for the activity's counters from the counter store. It
 * hands them, all pre-checked, to SelectAccountsActivity on the UI thread after hiding the
 * progress bar.
 */
package com.galrelix.counters;

import android.os.AsyncTask;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

class LoadAccountsTask extends AsyncTask
{
  final SelectAccountsActivity activity;
  
  LoadAccountsTask(SelectAccountsActivity a)
  {
    activity = a;
  }
  
  protected List loadAccounts(Void... args)
  {
    List<AccountItem> result = new ArrayList<AccountItem>();
    // The count bounds the nextCode loop, and a null code ends it early.
    int ncount = MainActivity.counterStore.countCodes(activity.counterIds, MainActivity.sortDescending);
    try
    {
      while (ncount > 0)
      {
        String acc = MainActivity.counterStore.nextCode();
        if (acc == null) break;
        ncount--;
        result.add(new AccountItem(activity, acc, true));
      }
    }
    finally
    {
      // This is in finally so the group cursor is closed even when nextCode throws.
      MainActivity.counterStore.closeGroupCursor();
    }
    return result;
  }
  
  protected void showAccounts(List list)
  {
    activity.progressBar.setVisibility(View.GONE);
    activity.showAccounts(list);
  }
  
  @Override
  protected Object doInBackground(Object[] args)
  {
    return loadAccounts();
  }
  
  @Override
  protected void onPostExecute(Object list)
  {
    showAccounts((List)list);
  }
}
