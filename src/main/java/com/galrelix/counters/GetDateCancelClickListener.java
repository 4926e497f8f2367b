/*
 * Click handler that ends the date screen by calling GetDateActivity.onBackPressed, so that
 * screen's own Back handling also applies here.
 */
package com.galrelix.counters;

import android.view.View;

class GetDateCancelClickListener implements View.OnClickListener {
	/** Текущая Activity. */
	final GetDateActivity activity;
	/**
	 * Конструктор
	 * @param activity Текущая Activity
	 */
	GetDateCancelClickListener(GetDateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View arg0) {
		// Takes the same path as the system Back button.
		activity.onBackPressed();
	}
}
