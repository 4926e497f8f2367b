/*
 * Validates the start and end dates typed into the date form and, when both parse and are in
 * order, returns them to the calling screen as the form's result.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

class ConfirmDateClickListener implements View.OnClickListener {
	/** Текущая Activity. */
	final GetDateActivity activity;
	/**
	 * Конструктор
	 * @param activity Текущая Activity
	 */
	ConfirmDateClickListener(GetDateActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Читает выбранный период из полей
		String date1 = activity.startDate.getText().toString();
		String date2 = activity.endDate.getText().toString();
		// A key of 0 is treated as an unreadable date; the start field is checked first, so at
		// most one field gets an error per click.
		long k1 = CounterStore.dateToKey(date1);
		long k2 = CounterStore.dateToKey(date2);
		if (k1 == 0) {
			activity.startDate.setError(activity.getString(R.string.invalid_date));
			activity.startDate.requestFocus();
		} else if (k2 == 0) {
			activity.endDate.setError(activity.getString(R.string.invalid_date));
			activity.endDate.requestFocus();
		} else if (k1 > k2) {
			activity.endDate.setError(activity.getString(R.string.end_date_lover_of_start));
			activity.endDate.requestFocus();
		} else {
			// Если дата в нужном формате, возвращает ее вызывающей форме
			Intent resultIntent = new Intent();
			// The original text, not the keys, is sent back under these two extra names for the
			// caller to read.
			resultIntent.putExtra("date_start", date1);
			resultIntent.putExtra("date_end", date2);
			activity.setResult(Activity.RESULT_OK, resultIntent);
			activity.finish();
		}
	}
}
