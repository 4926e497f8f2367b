/*
 * Click handler holding the InfoActivity it was made for; a tap is handed to that activity's
 * onBackPressed.
 */
package com.galrelix.counters;

import android.view.View;

class InfoCancelClickListener implements View.OnClickListener {

    final InfoActivity activity;

    InfoCancelClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // This behaves the same as the system back button for this activity.
        activity.onBackPressed();
    }
}
