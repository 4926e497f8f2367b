package com.galrelix.counters;

/**
 * Edit text field input types
 */
public enum InputType {
    /**
     * TEXT and NUMBER use the text field, CHOICE uses a spinner, and MULTY uses a multi-check
     * list.
     */
    TEXT,
    NUMBER,
    CHOICE,
    MULTY
}
