/*
 * Handles the export button. Without import permission from License it only shows a license
 * message. Otherwise it shows a warning dialog whose ExportResultCallback writes the export once
 * the user confirms.
 */
package com.galrelix.counters;

import android.view.View;

class ExportClickListener implements View.OnClickListener
{
    final SetupActivity activity;

    ExportClickListener(SetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        // Export is gated by the same canImport flag as import, which is false whenever the
        // license is not valid.
        if(!License.canImport())
            new MessageDialog(activity.getString(R.string.license)
                    , activity.getString(R.string.license_no_import)).show(activity.getFragmentManager(), "l");
        else
        {
            String hdr = activity.getString(R.string.warning_export_h);
            MessageDialog dlg = new MessageDialog(hdr
                    , activity.getString(R.string.warning_export_m)
                    , true);
            dlg.setCallback(new ExportResultCallback(this, hdr));
            dlg.show(activity.getFragmentManager(), "export");
        }
    }
}
