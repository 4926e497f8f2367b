package com.galrelix.counters;

/**
 * Notify list adapter about data change
 */
class AdapterRefresher implements Runnable {

    /**
     * Parent activity
     */
    final InfoActivity activity;

    /**
     * Initialize new notifier
     *
     * @param a parent activity
     */
    AdapterRefresher(InfoActivity a) {
        activity = a;
    }

    /**
     * Invoke adapter
     */
    @Override
    public void run() {
        // Requires the adapter set by InfoListLoader. Run it on the UI thread.
        activity.adapter.notifyDataSetChanged();
    }
}
