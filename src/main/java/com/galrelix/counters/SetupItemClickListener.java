/*
 * Opens an input dialog for the tapped setup row and fills its title and message from the row's
 * "name" and "message" entries. The kind of input is chosen by list position. The position also
 * serves as the dialog's request code, which SetupItemCallback hands to SetupActivity.applySetting
 * on OK.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class SetupItemClickListener implements AdapterView.OnItemClickListener
{
    final SetupActivity activity;

    SetupItemClickListener(SetupActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int pos, long id)
    {
        Map<String, Object> item = (Map) activity.items.get(pos);
        String message = (String) item.get("message");
        InputType type;
        // Positions follow the order in which PopulateSetupRunnable adds items. Positions 4 and 5
        // are single choices, 6 is multi-select, and all others are free text. The option list
        // string is appended after the current value in the message.
        switch(pos)
        {
            case 4:
            {
                type = InputType.CHOICE;
                message += activity.getString(R.string.option_list);
                break;
            }
            case 5:
            {
                type = InputType.CHOICE;
                message += activity.getString(R.string.option_time_list);
                break;
            }
            case 6:
            {
                type = InputType.MULTY;
                message += activity.getString(R.string.option_energy_list);
                break;
            }
            default:
            {
                type = InputType.TEXT;
                break;
            }            
        }
        InputDialog dlg = new InputDialog((String) item.get("name"), message, pos, type);
        // The callback keeps the dialog so it can read the text and selections once the dialog
        // closes.
        dlg.setCallback(new SetupItemCallback(this, dlg, type));
        dlg.show(activity.getFragmentManager(), "setup");
    }
}
