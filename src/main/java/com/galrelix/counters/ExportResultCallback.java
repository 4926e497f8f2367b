/*
 * Runs when the export warning dialog closes. On OK it makes sure the export folder on external
 * storage exists, has the counter store export into it, and reports OK or error in a dialog under
 * the warning's title. Any other result does nothing.
 */
package com.galrelix.counters;

import android.os.Environment;

import java.io.File;

class ExportResultCallback extends ResultCallback
{
    final ExportClickListener owner;
    final String title;

    ExportResultCallback(ExportClickListener owner, String title)
    {
        this.owner = owner;        
        this.title = title;
    }

    @Override
    void onResult(DialogResult res)
    {
        if(res == DialogResult.OK)
        {
            String path = Environment.getExternalStorageDirectory().getPath() + "/ESXML80020";
            File dir = new File(path);
            if(!dir.exists())
                dir.mkdirs();
            
            boolean ok = MainActivity.counterStore.exportFile(path);
            new MessageDialog(title, owner.activity.getString(ok ? R.string.ok : R.string.error))
                    .show(owner.activity.getFragmentManager(), "export_res");
        }
    }
}
