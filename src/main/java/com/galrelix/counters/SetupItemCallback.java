/*
 * Applies an edited setting once its input dialog closes with OK. It passes the dialog's request
 * code, which SetupItemClickListener sets to the list position, and the dialog text to
 * SetupActivity.applySetting. A choice dialog also passes its selected index and a multi dialog
 * its checked states; values that don't apply are passed as -1 and null.
 */
package com.galrelix.counters;

class SetupItemCallback extends ResultCallback
{
    final SetupItemClickListener outer;    
    final InputDialog dialog;
    final InputType type;

    SetupItemCallback(SetupItemClickListener outer, InputDialog dialog, InputType type)
    {
        this.outer = outer;
        this.dialog = dialog;
        this.type = type;
    }

    @Override
    void onResult(DialogResult res)
    {
        if(res == DialogResult.OK)
        {
            int code = dialog.getRequestCode();
            String value = dialog.getText();
            if(type == InputType.CHOICE)
                outer.activity.applySetting(code, value, dialog.getSelectedIndex(), null);
            else if(type == InputType.MULTY)        
                outer.activity.applySetting(code, value, -1, dialog.getCheckedStates());
            else
                outer.activity.applySetting(code, value, -1, null);
        }
    }
}
