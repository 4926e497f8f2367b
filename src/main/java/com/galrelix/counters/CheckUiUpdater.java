package com.galrelix.counters;

import android.view.View;

/**
 * A Runnable because it changes views, which Android allows only on the UI thread.
 */
class CheckUiUpdater implements Runnable{
    /** Текущая Activity, в которой нужно обновить интерфейс. */
    final CheckActivity activity;
    /** Признак, что лицензия есть и активирована. */
    final boolean licensed;
    /**
     * Создание объекта.
     * @param parentActivity Текущая Activity, в которой нужно обновить интерфейс
     * @param isLicensed Признак, что лицензия есть и активирована
     */
    CheckUiUpdater(CheckActivity parentActivity, boolean isLicensed) {
        activity = parentActivity;
        licensed = isLicensed;
    }
    @Override
    public void run() {
        if (licensed) {
            // The license edition fills the format argument of license_text_yes.
            activity.yesText.setText(String.format(activity.getString(R.string.license_text_yes), License.getEdition()));
            activity.yesText.setVisibility(View.VISIBLE);
            activity.noText.setVisibility(View.GONE);
            activity.sendButton.setVisibility(View.GONE);
        } else {
        	activity.yesText.setVisibility(View.GONE);
        	activity.noText.setVisibility(View.VISIBLE);
            activity.sendButton.setVisibility(View.VISIBLE);
        }
    	// The help text and button are shown in both states.
    	activity.helpText.setVisibility(View.VISIBLE);
		activity.helpButton.setVisibility(View.VISIBLE);
    }
}
