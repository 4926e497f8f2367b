/*
 * Flips a counter's selected flag when its row checkbox is clicked. The counter is found by the
 * Integer position tag that CounterAdapter.getView stores on the checkbox.
 */
package com.galrelix.counters;

import android.view.View;

class CheckBoxClickListener implements View.OnClickListener
{
    final CounterAdapter adapter;

    CheckBoxClickListener(CounterAdapter adapter)
    {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View view)
    {
        CounterItem item = adapter.getCounterAt(((Integer) view.getTag()).intValue());
        item.selected = !item.selected;
    }
}
