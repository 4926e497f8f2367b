package com.galrelix.counters;

import android.view.View;
import android.widget.SimpleAdapter;

import java.util.List;

/**
 * Updates list of counters
 */
class ListUpdater implements Runnable {

    /**
     * Parent activity
     */
    final MainActivity activity;
    /**
     * Filled records
     */
    final List records;

    /**
     * Initialize with reference to parent activity and loaded records
     *
     * @param a parent activity
     * @param r loaded records
     */
    ListUpdater(MainActivity a, List r) {
        activity = a;
        records = r;
    }

    /**
     * Keep no-counters-text visible
     * if records list is empty
     * <p/>
     * Update the adapter otherwise
     */
    @Override
    public void run() {
        // An empty result shows the placeholder text and hides the list.
        if (records.size() == 0) {
            activity.noCountersText.setVisibility(View.VISIBLE);
            activity.counterList.setVisibility(View.GONE);
        } else {
            activity.noCountersText.setVisibility(View.GONE);
            activity.counterList.setVisibility(View.VISIBLE);
            // Rows come from activity.counterRows, not from records, so counterRows must be filled
            // before this runs. The keys must match that map.
            activity.counterList.setAdapter(new SimpleAdapter(activity, activity.counterRows, R.layout.item4lines,
                    new String[]{"header", "line2", "line3", "line4"},
                    new int[]{R.id.header, R.id.line2, R.id.line3, R.id.line4}));
        }
    }
}
