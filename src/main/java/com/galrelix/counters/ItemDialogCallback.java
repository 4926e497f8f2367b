/*
 * Takes the result of an item dialog and hands the entered text to the activity's updateCounter,
 * keyed by the request code, which is the tapped row position.
 */
package com.galrelix.counters;

class ItemDialogCallback extends ResultCallback {

    final InfoItemClickListener listener;
    final InputDialog dialog;
    final InputType type;

    ItemDialogCallback(InfoItemClickListener listener, InputDialog dialog,
                       InputType type) {
        this.listener = listener;
        this.dialog = dialog;
        this.type = type;
    }

    @Override
    void onResult(DialogResult result) {
        // A cancelled or unchanged dialog leaves the counter as it was.
        if ( result != DialogResult.OK || !dialog.isChanged() )
            return;
        // Only choice dialogs report a selected index; number and text entry pass -1.
        int oindex = -1;
        if ( type == InputType.CHOICE )
            oindex = dialog.getSelectedIndex();
        listener.activity.updateCounter(dialog.getRequestCode(),
                dialog.getText(), oindex);
    }
}
