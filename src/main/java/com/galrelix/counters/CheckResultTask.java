package com.galrelix.counters;

class CheckResultTask extends ResultCallback {
    /** Текущая Activity, в которой отображается состояние лицензии. */
    final CheckActivity activity;
    /** Признак, передаваемый в Activity при получении результата. */
    final boolean online;

    /**
     * Конструктор
     * @param activity Текущая Activity, в которой отображается состояние лицензии
     * @param isOnline Признак, передаваемый в Activity при получении результата
     */
    CheckResultTask(CheckActivity activity, boolean isOnline) {
        this.activity = activity;
        this.online = isOnline;
    }

    @Override
    void onResult(DialogResult result) {
        // The dialog result is ignored. The status is always shown with the flag fixed at
        // construction.
        activity.showLicenseStatus(online);
    }
}
