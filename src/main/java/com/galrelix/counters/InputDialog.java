package com.galrelix.counters;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Allows to enter some text and
 * defines a result variable
 */
public class InputDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Dialog header
     */
    String title;
    /**
     * Text input field
     */
    EditText inputField;
    /**
     * Kind of input the dialog offers
     */
    InputType inputType;
    /**
     * Choice spinner
     */
    Spinner choiceSpinner;
    /**
     * Multi choice list
     */
    ListView multiChoiceList;
    /**
     * Choice box in case of choices
     */
    ArrayList choices;
    /**
     * Index of selected choice
     */
    int selectedIndex;
    /**
     * Initial value of input field
     */
    String initialValue;
    /**
     * Call this when result is ready
     */
    ResultCallback callback;
    /**
     * Dialog result is saved here
     */
    DialogResult result;
    /**
     * Request code to identify dialog on result
     */
    int requestCode;

    /**
     * Just in case it is used by system
     */
    public InputDialog() {
    }

    /**
     * Display InputDialog
     *
     * @param t       header text (title)
     * @param val     widget text
     * @param rqCode  request code to identify dialog on result
     */
    public InputDialog(String t, String val, int rqCode) {
        title = t;
        initialValue = val;
        requestCode = rqCode;
        result = DialogResult.DISMISS;
        callback = null;
        inputType = InputType.TEXT;
    }

    /**
     * Display InputDialog
     *
     * @param t       header text (title)
     * @param val     widget text
     * @param rqCode  request code to identify dialog on result
     * @param iType   input type: text, numeric, choice or multiple choice
     */
    public InputDialog(String t, String val, int rqCode, InputType iType) {
        this(t, val, rqCode);
        inputType = iType;
    }

    /**
     * Retrieve request code
     *
     * @return code of requested operation
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Retrieve text from widget
     *
     * @return widget content
     */
    public String getText() {
        // Needs onCreateView to have run. In CHOICE mode it returns "" when nothing is selected or
        // the position is past the choices.
        if (inputType == InputType.CHOICE) {
            String choice = "";
            int i = choiceSpinner.getSelectedItemPosition();
            if (i != Spinner.INVALID_POSITION && choices != null && choices.size() > i) {
                choice = choiceSpinner.getSelectedItem().toString();
            }
            return choice;
        } else
            return inputField.getText().toString();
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
     * Check if edit text has been changed
     */
    public boolean isChanged() {
        // CHOICE compares the spinner position with the initial index. Other types compare the
        // field text with initialValue.
        boolean changed = true;
        if (inputType == InputType.CHOICE) {
            changed = (choiceSpinner.getSelectedItemPosition() != selectedIndex);
        } else {
            String checkedValue = inputField.getText().toString();
            changed = !checkedValue.equals(initialValue);
        }
        return changed;
    }

    /**
     * Check multi-choice list and return states array
     * @return checked states array
     */
    public boolean[] getCheckedStates() {
        // One entry per list row. Rows missing from the sparse array read as false.
        boolean [] result = new boolean[multiChoiceList.getCount()];
        SparseBooleanArray sp = multiChoiceList.getCheckedItemPositions();
        for (int i = 0; i < result.length; i++) {
            result[i] = sp.get(i);
            Log.i("new Selected", i + " = " + result[i]);
        }
        return result;
    }

    /**
     * Get selected index for single choice boxes
     * @return index value or -1
     */
    public int getSelectedIndex() {
        // -1 for every type except CHOICE.
        if (inputType == InputType.CHOICE) {
            return choiceSpinner.getSelectedItemPosition();
        } else
            return -1;
    }

    /**
     * Invoked when dialog cancelled by user
     *
     * @param dialog which one
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        // onDismiss follows a cancel and passes CANCEL to the callback once.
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
        // Unknown view ids leave the result unchanged.
        switch (v.getId()) {
            case R.id.b_save:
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
        View v = inflater.inflate(R.layout.input_dialog, container, false);
        getDialog().setTitle(title);
        inputField = (EditText) v.findViewById(R.id.d_value);
        // For choice types the encoded string is kept in the hidden field.
        inputField.setText(initialValue);
        choiceSpinner = (Spinner) v.findViewById(R.id.d_choice);
        multiChoiceList = (ListView) v.findViewById(R.id.d_multy);

        if (inputType == InputType.TEXT) {
            inputField.setInputType(android.text.InputType.TYPE_CLASS_TEXT);
        }
        if (inputType == InputType.NUMBER) {
            inputField.setInputType(android.text.InputType.TYPE_CLASS_NUMBER);
        }
        if (inputType == InputType.CHOICE) {
            choiceSpinner.setVisibility(View.VISIBLE);
        }
        if (inputType == InputType.MULTY) {
            multiChoiceList.setVisibility(View.VISIBLE);
        }
        if (inputType == InputType.CHOICE || inputType == InputType.MULTY) {
            inputField.setVisibility(View.GONE);
            choices = new ArrayList();
            String elem;
            // Format: "selected;choice1;choice2;...;"
            int pos0 = initialValue.indexOf(';');
            if (pos0 >= 0) {
                int from = pos0;
                int count = 0;
                int pos1;
                elem = initialValue.substring(0, pos0);
                // Only text terminated by ';' becomes a choice. "b;a;b;c;" gives [a, b, c] with
                // selectedIndex 1. "b;a;b;c" gives only [a, b]. With duplicates the last matching
                // index wins.
                while ((pos1 = initialValue.indexOf(';', from + 1)) > 0) {
                    elem = initialValue.substring(from + 1, pos1);
                    choices.add(elem);
                    if ((inputType == InputType.CHOICE) && elem.equals(initialValue.substring(0, pos0))) {
                        selectedIndex = count;
                    }
                    count++;
                    from = pos1;
                }
            } else {
                // A value with no ';' offers the single placeholder choice "--".
                choices.add("--");
            }
            int length = choices.size();
            // The adapter uses the application context, not the dialog's.
            Context c = MainActivity.getAppContext();
            if (inputType == InputType.CHOICE) {
                choiceSpinner.setAdapter(new ArrayAdapter(c, R.layout.item1line, R.id.line, choices));
                // Clamps the selection into [0, length - 1]. An unmatched selection keeps its
                // previous value.
                if (selectedIndex >= length) {
                    selectedIndex = length - 1;
                }
                if (selectedIndex < 0)
                    selectedIndex = 0;
                choiceSpinner.setSelection(selectedIndex);
            } else {
                multiChoiceList.setAdapter(new ArrayAdapter(c, R.layout.multiple_choice_item, R.id.line, choices));
                int oPos = initialValue.indexOf(';');
                // An empty prefix checks nothing. Matching is by whole comma-separated names:
                // prefix "a,c" with choices [a, b, c] checks a and c.
                if (oPos > 0) {
                    List oldSelected = Arrays.asList(initialValue.substring(0, oPos).split(","));
                    for (int i = 0; i < choices.size(); i++) {
                        if (oldSelected.contains(choices.get(i))) {
                            Log.i("old Selected", i + "");
                            multiChoiceList.setItemChecked(i, true);
                        }
                    }
                }
            }
        }
        // Both buttons are wired for every input type.
        v.findViewById(R.id.b_save).setOnClickListener(this);
        v.findViewById(R.id.b_cancel).setOnClickListener(this);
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
        // Fires on every close, with the last result set.
        if (callback != null) callback.onResult(result);
    }
}
