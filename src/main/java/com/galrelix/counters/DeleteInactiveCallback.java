package com.galrelix.counters;

/**
 * Delete all inactive records
 * if confirmed in the dialog
 */
class DeleteInactiveCallback extends ResultCallback {

    /**
     * Parent listener
     */
    final DeleteInactiveClickListener listener;

    /**
     * Initialize new instance
     *
     * @param l parent listener
     */
    DeleteInactiveCallback(DeleteInactiveClickListener l) {
        super();
        listener = l;
    }

    /**
     * Remove inactive reports of the counter if confirmed
     * Then close the activity
     *
     * @param result dialog result [Cancel, OK]
     */
    @Override
    void onResult(DialogResult result) {
        if (result == DialogResult.OK) {
            // Removes reports through deleteReportsOf for the current counterId. Cancelling keeps
            // both the reports and the activity.
            MainActivity.counterStore.deleteReportsOf(listener.activity.counterId);
            listener.activity.onBackPressed();
        }
    }
}
