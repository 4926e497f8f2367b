/*
 * Click handler that makes a button act like the system Back key for SelectAccountsActivity.
 */
package com.galrelix.counters;

import android.view.View;

class AccountsBackClickListener implements View.OnClickListener
{
  final SelectAccountsActivity activity;
  
  AccountsBackClickListener(SelectAccountsActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    activity.onBackPressed();
  }
}
