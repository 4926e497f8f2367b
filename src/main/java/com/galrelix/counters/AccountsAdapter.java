package com.galrelix.counters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Список учётных номеров с флажками выбора, одна строка на номер.
 */
public class AccountsAdapter extends BaseAdapter
{
  final SelectAccountsActivity activity;
  
  Context context;
  List items;
  LayoutInflater inflater;

  AccountsAdapter(SelectAccountsActivity a, Context context, List items)
  {
    this.activity = a;
    this.context = context;
    this.items = items;
    inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }
  
  /**
   * Unchecked cast: every element of items must be an AccountItem.
   */
  AccountItem getItemAt(int index)
  {
    return (AccountItem)this.getItem(index);
  }

  /**
   * Checked items in list order. The items themselves are shared, not copied.
   */
  ArrayList getCheckedItems()
  {
    ArrayList result = new ArrayList();
    for (Object o : items)
    {
      AccountItem item = (AccountItem)o;
      if (item.selected) result.add(item);
    }
    return result;
  }

  /**
   * Shallow copy: the list is new but the AccountItem objects are shared.
   */
  ArrayList copyItems()
  {
    return new ArrayList(items);
  }

  @Override
  public int getCount()
  {
    return items.size();
  }

  @Override
  public Object getItem(int position)
  {
    return items.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    View view = convertView;
    // Extra lines are hidden only on inflate. Recycled views already have them hidden.
    if (view == null)
    {
      // Используется общий вид строки, лишние строки скрываются
      view = inflater.inflate(R.layout.item4lines_cb, parent, false);
      TextView text;
      text = (TextView)view.findViewById(R.id.line2);
      text.setVisibility(View.GONE);
      text = (TextView)view.findViewById(R.id.line3);
      text.setVisibility(View.GONE);
      text = (TextView)view.findViewById(R.id.line4);
      text.setVisibility(View.GONE);
    }
    
    AccountItem item = getItemAt(position);
    TextView text = (TextView)view.findViewById(R.id.header);
    text.setText(item.name);
    
    CheckBox cb = (CheckBox)view.findViewById(R.id.selected);
    
    // The tag tells the listener which item this row now shows. It is set on every bind because
    // views are recycled, and before the check state, so that a recycled row's change goes to
    // this item and not to the one it showed before.
    cb.setOnCheckedChangeListener(new AccountCheckListener(this));
    cb.setTag(Integer.valueOf(position));
    cb.setChecked(item.selected);

    return view;
  }
}
