/*
 * One account row: the name shown and whether its checkbox is ticked.
 */
package com.galrelix.counters;

class AccountItem
{
  final SelectAccountsActivity activity;
  
  String name;
  boolean selected;
  
  public AccountItem(SelectAccountsActivity a, String s, boolean b)
  {
    activity = a;
    name = s;
    selected = b;
  }
}
