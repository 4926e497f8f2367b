/*
 * Once the import result message is acknowledged with OK, leaves the setup screen by calling the
 * activity's onBackPressed.
 */
package com.galrelix.counters;

class ImportDoneCallback extends ResultCallback
{
    final ImportResultCallback parent;
    
    ImportDoneCallback(ImportResultCallback parent)
    {
        this.parent = parent;
    }

    @Override
    void onResult(DialogResult res)
    {
        if(res == DialogResult.OK)
            parent.activity.onBackPressed();
    }
}
