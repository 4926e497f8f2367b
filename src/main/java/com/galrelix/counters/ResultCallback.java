package com.galrelix.counters;

/**
 * Callback to dialog listeners
 */
public abstract class ResultCallback {

    /**
     * The package-private constructor limits subclasses to this package.
     */
    ResultCallback() {
    }

    /**
     * Stub method to be overridden in inheritor classes
     *
     * @param result dialog result
     */
    abstract void onResult(DialogResult result);
}
