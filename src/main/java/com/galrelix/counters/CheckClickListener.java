package com.galrelix.counters;

import android.view.View;

/**
 * Send results and close the activity
 */
class CheckClickListener implements View.OnClickListener {

    /**
     * Parent activity
     */
    final CheckActivity activity;

    /**
     * Initialize new listener
     *
     * @param a parent activity
     */
    CheckClickListener(CheckActivity a) {
        activity = a;
    }

    /**
     * Sends results and closes the activity
     *
     * @param v clicked button
     */
    @Override
    public void onClick(View v) {
        // Sends before closing, while the activity's state is still available; the screen stays
        // to show why when no request went out.
        if (activity.sendEmail())
            activity.onBackPressed();
    }
}
