/*
 * Copies a row checkbox's new state into the AccountItem that row shows, so
 * AccountsAdapter.getCheckedItems later reads the user's choice from the items.
 */
package com.galrelix.counters;

import android.widget.CompoundButton;

class AccountCheckListener implements CompoundButton.OnCheckedChangeListener
{
  final AccountsAdapter adapter;
  
  AccountCheckListener(AccountsAdapter a)
  {
    adapter = a;
  }
  
  @Override
  public void onCheckedChanged(CompoundButton compound, boolean value)
  {
    // Индекс элемента списка хранится в теге флажка
    AccountItem item = adapter.getItemAt((Integer)compound.getTag());
    item.selected = value;
  }
}
