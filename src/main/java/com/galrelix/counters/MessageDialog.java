package com.galrelix.counters;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

/**
 * Allows to display a message and
 * defines a result variable
 */
public class MessageDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Text on dialog header
     */
    String title;
    /**
     * Message text
     */
    String message;
    /**
     * Show buttons
     */
    boolean showOk, showCancel;
    /**
     * Call this when result is ready
     */
    ResultCallback callback;
    /**
     * View displaying the message text
     */
    TextView messageView;
    /**
     * Dialog result is saved here
     */
    DialogResult result;

    /**
     * Just in case it is used by system
     */
    public MessageDialog() {
        // Empty title and message, with only the OK button shown.
        this("", "", false);
    }

    /**
     * Display MessageDialog with OK button
     *
     * @param t header text (title)
     * @param m message text
     */
    public MessageDialog(String t, String m) {
        this(t, m, false);
    }

    /**
     * Display MessageDialog with OK/Cancel buttons
     *
     * @param t      header text (title)
     * @param m      message text
     * @param cancel show cancel button
     */
    public MessageDialog(String t, String m, boolean cancel) {
        // The result starts as DISMISS, so a close without a button press or cancel reports
        // DISMISS.
        title = t;
        message = m;
        showCancel = cancel;
        showOk = true;
        result = DialogResult.DISMISS;
        callback = null;
    }

    /**
     * Display MessageDialog with any of buttons
     *
     * @param t      header text (title)
     * @param m      message text
     * @param cancel show cancel button
     * @param ok     show OK button
     */
    public MessageDialog(String t, String m, boolean cancel, boolean ok) {
        this(t, m, cancel);
        showOk = ok;
    }

    /**
     * Retrieve dialog result
     *
     * @return dialog result
     */
    public DialogResult getResult() {
        return result;
    }

    /**
     * Set callback invoked when the dialog is cancelled or closed
     * If callback is null then nothing will happen
     *
     * @param c new callback
     */
    public void setCallback(ResultCallback c) {
        callback = c;
    }

    /**
     * Update dialog text
     *
     * @param msg new dialog text
     */
    public void setMessage(String msg) {
        // Before the view exists the new text is dropped, and the stored message is not updated
        // either.
        if (messageView != null) {
            messageView.setText(msg);
            messageView.invalidate();
        }
    }

    /**
     * Invoked when dialog cancelled by user
     *
     * @param dialog which one
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // A cancel is followed by onDismiss, which passes CANCEL to the callback once.
        super.onCancel(dialog);
        result = DialogResult.CANCEL;
    }

    /**
     * Invoked when any button clicked
     *
     * @param v which one
     */
    @Override
    public void onClick(View v) {
        // Any other view id leaves the result unchanged before dismissing.
        switch (v.getId()) {
            case R.id.b_ok:
                result = DialogResult.OK;
                break;
            case R.id.b_cancel:
                result = DialogResult.CANCEL;
        }
        dismiss();
    }

    /**
     * View creation
     *
     * @param inflater           view scaner
     * @param container          parent view (if no dialog)
     * @param savedInstanceState state (not used)
     * @return constructed UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.info_dialog, container, false);
        getDialog().setTitle(title);
        messageView = (TextView) v.findViewById(R.id.d_message);
        // A null or empty message hides the text view, leaving only the title and buttons.
        if (message != null && !message.isEmpty())
            messageView.setText(message);
        else
            messageView.setVisibility(View.GONE);
        Button ok = (Button) v.findViewById(R.id.b_ok);
        if (showOk) {
            ok.setOnClickListener(this);
        } else {
            ok.setVisibility(View.GONE);
        }
        // The layout's cancel button becomes visible only here.
        if (showCancel) {
            Button cancel = (Button) v.findViewById(R.id.b_cancel);
            cancel.setOnClickListener(this);
            cancel.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Invoked when dialog disappears
     *
     * @param dialog which one
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Fires on every close, including after a button click, with the last result set.
        if (callback != null) callback.onResult(result);
    }
}
