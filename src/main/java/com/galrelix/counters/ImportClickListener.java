/*
 * Handles the import button. Without import permission from License it shows a license message.
 * Otherwise it opens FilePickerActivity limited to .cfg files, and the chosen file comes back to
 * SetupActivity as an activity result with request code 0.
 */
package com.galrelix.counters;

import android.content.Intent;
import android.view.View;

import java.util.ArrayList;

class ImportClickListener implements View.OnClickListener
{
    final SetupActivity activity;

    ImportClickListener(SetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onClick(View view)
    {
        if(!License.canImport())
            new MessageDialog(activity.getString(R.string.license)
                    , activity.getString(R.string.license_no_import)).show(activity.getFragmentManager(), "l");
        else
        {
            Intent intent = new Intent(activity, FilePickerActivity.class);
            ArrayList<String> exts = new ArrayList<String>();
            exts.add(".cfg");
            intent.putExtra("accepted_file_extensions", exts);
            activity.startActivityForResult(intent, 0);
        }
    }
}
