package com.galrelix.counters;

/**
 * Results for any kind of dialog
 */
public enum DialogResult {
    OK,
    CANCEL,
    /**
     * DISMISS is the initial result when a dialog closes without a button press or cancel.
     */
    DISMISS
}
