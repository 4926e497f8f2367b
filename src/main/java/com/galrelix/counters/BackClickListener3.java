package com.galrelix.counters;

import android.view.View;

class BackClickListener3 implements View.OnClickListener {

    final InfoActivity activity;

    BackClickListener3(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        // This behaves the same as the system back button for this activity.
        activity.onBackPressed();
    }
}
