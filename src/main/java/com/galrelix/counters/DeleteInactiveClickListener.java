package com.galrelix.counters;

import android.view.View;

/**
 * Select inactive records for deletion
 */
class DeleteInactiveClickListener implements View.OnClickListener {

    /**
     * Parent activity
     */
    final ReadActivity activity;

    /**
     * Initialize new listener
     *
     * @param a parent activity
     */
    DeleteInactiveClickListener(ReadActivity a) {
        activity = a;
    }

    /**
     * Drop inactive records if the user confirms this action
     *
     * @param v clicked button
     */
    @Override
    public void onClick(View v) {
        if (!activity.resultReady) {
            activity.onBackPressed();
            return;
        }
        MessageDialog md = new MessageDialog(activity.getString(R.string.dlg_attention_h),
                activity.getString(R.string.dlg_avoid_miss_it), true);
        // Nothing is deleted unless the user answers OK.
        md.setCallback(new DeleteInactiveCallback(this));
        md.show(activity.getFragmentManager(), "del_inactive");
    }
}
