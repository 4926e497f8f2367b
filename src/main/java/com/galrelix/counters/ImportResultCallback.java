/*
 * Runs when its dialog closes. On OK it imports the given file into the counter store and shows OK
 * or error under the given title. It chains ImportDoneCallback, so acknowledging that message
 * leaves the setup screen. Other results do nothing.
 */
package com.galrelix.counters;

import java.io.File;

class ImportResultCallback extends ResultCallback
{
    final SetupActivity activity;
    final File file;
    final String title;

    ImportResultCallback(SetupActivity activity, File file, String title)
    {
        this.activity = activity;
        this.file = file;
        this.title = title;
    }

    @Override
    void onResult(DialogResult res)
    {
        if(res == DialogResult.OK)
        {
            boolean ok = MainActivity.counterStore.importFile(file.getPath());
            MessageDialog dlg = new MessageDialog(title
                    , activity.getString(ok ? R.string.ok : R.string.error));
            dlg.setCallback(new ImportDoneCallback(this));
            dlg.show(activity.getFragmentManager(), "import_res");
        }        
    }
}
