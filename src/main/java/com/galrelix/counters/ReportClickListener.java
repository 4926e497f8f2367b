/*
 * Opens ReportActivity for the current counter, passing its id as counter_id and a report_action
 * of 0 in the intent extras.
 */
package com.galrelix.counters;

import android.content.Intent;
import android.view.View;

class ReportClickListener implements View.OnClickListener {

    final InfoActivity activity;

    ReportClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(activity, ReportActivity.class);
        intent.putExtra("counter_id", activity.counterId);
        intent.putExtra("report_action", 0);
        activity.startActivity(intent);
    }
}
