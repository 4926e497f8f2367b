package com.galrelix.counters;

/**
 * Remove record with Id == activity.selectedId
 * if confirmed in the dialog
 */
class RemoveCallback extends ResultCallback {

    /**
     * Parent listener
     */
    final ItemLongClickListener listener;

    /**
     * Initialize new instance
     *
     * @param l parent listener
     */
    RemoveCallback(ItemLongClickListener l) {
        super();
        listener = l;
    }

    /**
     * Remove record from database if it to be done
     * Then update the list
     * @param result dialog result [Cancel, OK]
     */
    @Override
    void onResult(DialogResult result) {
        // Deletion runs only on OK because of short-circuit evaluation. The list reloads only if
        // the delete reports success.
        if (result == DialogResult.OK && MainActivity.counterStore.deleteCounter(listener.activity.selectedId)) {
            listener.activity.loadCounters();
        }
    }
}
