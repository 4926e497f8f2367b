/*
 * Starts a reading for the current counter by clearing resultReady and setting GetDateActivity's
 * static counterId before launching it.
 */
package com.galrelix.counters;

import android.view.View;

class ReadClickListener implements View.OnClickListener {

    final InfoActivity activity;

    ReadClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.resultReady = false;
        GetDateActivity.counterId = activity.counterId;
        GetDateActivity.launch(activity, R.string.gda_do_read, 1);
    }
}
