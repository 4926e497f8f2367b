package com.galrelix.counters;

/**
 * Close activity
 */
class SaveResultCallback extends ResultCallback {

    /**
     * Parent listener
     */
    final SaveClickListener listener;

    /**
     * Save results as variable
     */
    final boolean saved;

    /**
     * Initialize new instance
     *
     * @param l parent listener
     * @param m whether saving succeeded
     */
    SaveResultCallback(SaveClickListener l, boolean m) {
        super();
        listener = l;
        saved = m;
    }

    /**
     * Close activity if necessary
     * Do nothing otherwise
     *
     * @param result dialog result [Cancel, OK]
     */
    @Override
    void onResult(DialogResult result) {
        // The dialog result is ignored. Any close after a successful save leaves the activity.
        if (saved) listener.activity.onBackPressed();
    }
}
