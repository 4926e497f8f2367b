/*
 * Opens the help address from resources in whatever app handles ACTION_VIEW for it. Any failure,
 * such as having no app for the link, is swallowed, so the click then does nothing.
 */
package com.galrelix.counters;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

class HelpClickListener implements View.OnClickListener
{
    final CheckActivity activity;

    HelpClickListener(CheckActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        try
        {
            activity.startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.help_url))));
        }
        catch(Throwable e)
        {
        }
    }
}
