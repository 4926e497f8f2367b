/*
 * Backs the counter selection list by holding the CounterItem list, binding each item into a
 * four-line row with a checkbox, and reporting which items are checked. The row line each field
 * lands on follows MainActivity.displayMode, so the field LoadCountersTask sorts by heads the row.
 * Checkbox clicks go through CheckBoxClickListener, which writes straight into the items, so
 * getSelectedItems sees them without a refresh.
 */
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

public class CounterAdapter extends BaseAdapter
{
    final SelectCountersActivity activity;
    Context context;
    List items;
    LayoutInflater inflater;

    CounterAdapter(SelectCountersActivity activity, Context ctx, List itemList)
    {
        super();
        this.activity = activity;
        context = ctx;
        items = itemList;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    CounterItem getCounterAt(int pos)
    {
        return (CounterItem) getItem(pos);
    }

    /**
     * Returns a new list of the items whose selected flag is set, in list order, and an empty list
     * when none are set.
     */
    ArrayList getSelectedItems()
    {
        ArrayList selected = new ArrayList();

        for(Object item : items)
            if(((CounterItem) item).selected)
                selected.add(item);

        return selected;
    }

    /**
     * Returns a new list holding the same CounterItem objects, so reordering the copy leaves the
     * adapter's list alone, but a change to an item shows in both.
     */
    @SuppressWarnings("unchecked")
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
    public Object getItem(int pos)
    {
        return items.get(pos);
    }

    /**
     * The id is the position itself, not the counter's row id.
     */
    @Override
    public long getItemId(int pos)
    {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup group)
    {
        // A recycled row passed in by the list is reused, and a new row is inflated only when
        // there is none.
        if(view == null)
        {
            view = inflater.inflate(R.layout.item4lines_cb, group, false);
        }

        CounterItem item = getCounterAt(pos);
        
        // the field used for sorting goes to the header line
        int nameId = R.id.line2;
        // By default serial heads the row, followed by name, location and date. Mode 3, for
        // example, moves the date to the header and shifts serial, name and location down to lines
        // two to four. Any mode other than 1 to 3 keeps this default.
        int serialId = R.id.header;
        int locationId = R.id.line3;
        int dateId = R.id.line4;
        switch(MainActivity.displayMode)
        {
            case 1:
                nameId = R.id.header;
                serialId = R.id.line3;
                locationId = R.id.line2;
                break;
            case 2:
                serialId = R.id.line3;
                locationId = R.id.header;
                break;
            case 3:
                nameId = R.id.line3;
                serialId = R.id.line2;
                locationId = R.id.line4;
                dateId = R.id.header;
                break;
        }

        TextView nameView = (TextView) view.findViewById(nameId);
        nameView.setText(item.name);

        TextView serialView = (TextView) view.findViewById(serialId);
        serialView.setText(item.serial);

        TextView dateView = (TextView) view.findViewById(dateId);
        dateView.setText(item.lastDate);
        
        TextView locationView = (TextView) view.findViewById(locationId);
        locationView.setText(item.location);

        CheckBox selected = (CheckBox) view.findViewById(R.id.selected);
        // The position tag is how the click listener finds the item, and it is reset on every bind
        // because recycled rows change position.
        selected.setTag(Integer.valueOf(pos));
        // Restores the check state from the item, since a recycled checkbox still shows the state
        // of its previous row.
        selected.setChecked(item.selected);
        // A fresh listener is set on each bind, and all of them point at this adapter.
        selected.setOnClickListener(new CheckBoxClickListener(this));

        return view;
    }
}
