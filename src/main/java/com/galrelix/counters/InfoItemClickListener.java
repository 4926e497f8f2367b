/*
 * Turns a tap on a row of the activity's info list into an input dialog: the row's map in
 * infoItems supplies its name and message, the position picks number, choice or text entry and
 * becomes the dialog's request code, and an ItemDialogCallback takes the result.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

class InfoItemClickListener implements AdapterView.OnItemClickListener {

    final InfoActivity activity;

    InfoItemClickListener(InfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Row 0 opens only while the counter is new; row 5 never opens a dialog.
        if ( (!activity.isNewCounter && position == 0) || position == 5 ) return;
        Map<String, Object> item = (Map) activity.infoItems.get(position);
        String name = (String) item.get("name");
        String message = (String) item.get("message");
        InputType type;
        // Choice rows add a list text to the message; unlisted positions, such as 2 or 4, fall to
        // text entry.
        switch ( position ) {
            case  1: type = InputType.NUMBER; break;
            case  9:
            case 11: type = InputType.CHOICE;
                     message += activity.getString(R.string.option_list); break;
            case 10: type = InputType.CHOICE;
                     message += activity.getString(R.string.counters_list); break;
            case  0:
            case  3:
            case  6:
            case  7:
            case  8:
            case 13: type = InputType.NUMBER; break;
            default: type = InputType.TEXT;
        }
        InputDialog dialog = new InputDialog(name, message, position, type);
        dialog.setCallback(new ItemDialogCallback(this, dialog, type));
        dialog.show(activity.getFragmentManager(), "tag");
    }
}
