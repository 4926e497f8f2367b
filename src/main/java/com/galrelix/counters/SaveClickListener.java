package com.galrelix.counters;

import android.util.Log;
import android.view.View;

/**
 * Move acquired data to history
 */
class SaveClickListener implements View.OnClickListener {

    /**
     * Parent activity
     */
    final ReadActivity activity;

    /**
     * Initialize new listener
     *
     * @param a parent activity
     */
    SaveClickListener(ReadActivity a) {
        activity = a;
    }

    /**
     * Move new reports to history
     * Repack old ones if configured
     *
     * @param v clicked button
     */
    @Override
    public void onClick(View v) {
        boolean success = true;
        int message = R.string.success;
        if (!activity.resultReady) {
            activity.onBackPressed();
            return;
        }
        // Repacking runs only when refreshPeriod exceeds 30. A value of 30 or less turns it off.
        if (MainActivity.refreshPeriod > 30)
            MainActivity.counterStore.repackReports(activity.counterId, MainActivity.refreshPeriod);
        // Activation runs whether or not repacking happened.
        success = MainActivity.counterStore.activateReports(activity.counterId);
        if (!success) {
            Log.e("ReadActivity", "Can't save records!");
            message = R.string.error;
        }
        MessageDialog md = new MessageDialog(activity.getString(R.string.dlg_save_h),
                activity.getString(message), false);
        // The activity closes only after a successful save. On failure the user stays on the
        // screen.
        md.setCallback(new SaveResultCallback(this, success));
        md.show(activity.getFragmentManager(), "accept_result");
    }
}
