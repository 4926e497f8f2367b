/*
 * Opens the selcnt popup menu anchored to the clicked view, and SelectAccountsActivity itself
 * handles the chosen item as the menu-item listener.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.PopupMenu;

class AccountsMenuClickListener implements View.OnClickListener
{
  final SelectAccountsActivity activity;
  
  AccountsMenuClickListener(SelectAccountsActivity a)
  {
    activity = a;
  }
  
  @Override
  public void onClick(View view)
  {
    PopupMenu pm = new PopupMenu(activity, view);
    pm.setOnMenuItemClickListener(activity);
    pm.getMenuInflater().inflate(R.menu.selcnt, pm.getMenu());
    pm.show();
  }
}
