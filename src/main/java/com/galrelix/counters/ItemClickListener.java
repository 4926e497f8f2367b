package com.galrelix.counters;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Show detailed information window to the user
 */
class ItemClickListener implements AdapterView.OnItemClickListener {

    /**
     * Parent activity
     */
    final MainActivity activity;

    /**
     * Initialize listener with MainActivity as its parent
     *
     * @param listActivity parent activity instance
     */
    ItemClickListener(MainActivity listActivity) {
        activity = listActivity;
    }

    /**
     * Open detailed information for the clicked counter
     *
     * @param adapterView this
     * @param view        row
     * @param pos         index at the row
     * @param id          unique identifier of the clicked row
     */
    @Override
    public void onItemClick(AdapterView adapterView, View view, int pos, long id) {
        // selectedId is stored on the activity so later actions see the same counter.
        activity.selectedId = activity.getCounterIdAt(pos);
        // The "counter_id" key must match the extra name the info screen reads.
        activity.startActivity(new Intent(activity, InfoActivity.class).putExtra("counter_id", activity.selectedId));
    }
}
