package com.galrelix.counters;

/**
 * Updates the header text on the UI thread
 */
class ProgressTextUpdater  implements Runnable {
    final RecordLoader loader;
    final String text;

    ProgressTextUpdater(RecordLoader l, String s) {
        loader = l;
        text = s;
    }
@Override
public void run(){
    // Must run on the UI thread, and is posted there through runOnUiThread.
    loader.activity.headerTitle.setText(text);
}
}
