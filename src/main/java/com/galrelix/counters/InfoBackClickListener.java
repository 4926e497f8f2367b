/*
 * Closes the info screen on a click by taking the same path as the system back action.
 */
package com.galrelix.counters;

import android.view.View;

class InfoBackClickListener implements View.OnClickListener {
	/** Текущая Activity. */
	final InfoActivity activity;
	/**
	 * Конструктор
	 * @param activity Текущая Activity
	 */
	InfoBackClickListener(InfoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.onBackPressed();
	}
}
