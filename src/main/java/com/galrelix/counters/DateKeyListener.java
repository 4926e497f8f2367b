/*
 * Refreshes the date form's button state on each key event in a date field.
 */
package com.galrelix.counters;

import android.view.KeyEvent;
import android.view.View;

class DateKeyListener implements View.OnKeyListener {
	/** Активити, использующая сервис. */
	final GetDateActivity activity;

	DateKeyListener(GetDateActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		activity.updateButtonState();
		// False leaves the event unconsumed, so the field still handles the key.
		return false; 
	}
}
