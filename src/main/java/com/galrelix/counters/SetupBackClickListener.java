/*
 * Click handler bound to one SetupActivity; a tap runs that activity's onBackPressed.
 */
package com.galrelix.counters;

import android.view.View;

class SetupBackClickListener implements View.OnClickListener
{
    final SetupActivity activity;

    SetupBackClickListener(SetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Behaves exactly like the system back button.
        activity.onBackPressed();
    }
}
