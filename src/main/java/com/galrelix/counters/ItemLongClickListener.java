package com.galrelix.counters;

import android.view.View;
import android.widget.AdapterView;

/**
 * Ask the user to confirm removal of the long-clicked counter
 */
class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

    /**
     * Parent activity
     */
    final MainActivity activity;

    /**
     * Initialize listener with MainActivity as its parent
     *
     * @param listActivity parent activity instance
     */
    ItemLongClickListener(MainActivity listActivity) {
        activity = listActivity;
    }

    /**
     * Show removal confirmation dialog for the clicked counter
     *
     * @param adapterView this
     * @param view        row
     * @param pos        index at the row
     * @param id         id of the clicked row
     * @return true
     */
    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view, int pos, long id) {
        // RemoveCallback reads selectedId only when the dialog closes. A click in between changes
        // which counter is removed.
        activity.selectedId = activity.getCounterIdAt(pos);
        MessageDialog md = new MessageDialog(activity.getString(R.string.dlg_remove_h),
                activity.getString(R.string.dlg_remove_m), true);
        md.setCallback(new RemoveCallback(this));
        md.show(activity.getFragmentManager(), "del_rep");
        // Returning true consumes the long click, so the normal item click does not also fire.
        return true;
    }
}
