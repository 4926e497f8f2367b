/*
 * Fills the start and end date fields with a preset period picked from a list, computing the
 * bounds by stepping the activity's shared calendar back from today and formatting both dates
 * through the activity.
 */
package com.galrelix.counters;

import android.view.View;
import android.widget.AdapterView;

import java.util.Calendar;
import java.util.Date;

class DateRangeSelectedListener implements AdapterView.OnItemSelectedListener {
	/** Активити, использующая сервис. */
	final GetDateActivity activity;

	DateRangeSelectedListener(GetDateActivity activity) {
		this.activity = activity;
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// Position 0 leaves the fields untouched; every other position first resets the calendar
		// to now before moving it.
		if (pos != 0) { // Если выбрана не исходная позиция
			// Текущая дата по умолчанию
			Date d1 = new Date();
			activity.calendar.setTime(d1);
			Date d2;
			switch (pos) {
			case 1://Вчера
				activity.calendar.add(Calendar.DATE, -1);
				d2 = activity.calendar.getTime();
				d1 = d2;
				break;
			case 2://Прошлая неделя
				do {
					// Always steps at least one day, so on a Sunday the previous Sunday is chosen;
					// the end is that Sunday and the start the Monday six days earlier.
					activity.calendar.add(Calendar.DATE, -1);
				} while (activity.calendar.get(Calendar.DAY_OF_WEEK) != 1); // Sunday
				d2 = activity.calendar.getTime();
				activity.calendar.add(Calendar.DATE, -6);
				d1 = activity.calendar.getTime();
				break;
			case 3://Прошлый месяц
				// Day 1 minus one day is the last day of the previous month, e.g. 15 March gives 1
				// February to the last day of February.
				activity.calendar.set(Calendar.DATE, 1);
				activity.calendar.add(Calendar.DATE, -1);
				d2 = activity.calendar.getTime();
				activity.calendar.set(Calendar.DATE, 1);
				d1 = activity.calendar.getTime();
				break;
			case 4://Прошлый квартал
				// Walks back to the first month of the current quarter, e.g. May to April, so that
				// 20 May yields 1 January to 31 March.
				for (int month = activity.calendar.get(Calendar.MONTH); month != 0 && month != 3 && month != 6 && month != 9; month = activity.calendar.get(Calendar.MONTH)) {
					activity.calendar.add(Calendar.MONTH, -1);
				}
				activity.calendar.set(Calendar.DATE, 1);
				activity.calendar.add(Calendar.DATE, -1);
				d2 = activity.calendar.getTime();
				activity.calendar.add(Calendar.MONTH, -2);
				activity.calendar.set(Calendar.DATE, 1);
				d1 = activity.calendar.getTime();
				break;
			case 5://Прошедший год
				activity.calendar.set(Calendar.DATE, 31);
				activity.calendar.set(Calendar.MONTH, Calendar.DECEMBER);
				activity.calendar.add(Calendar.YEAR, -1);
				d2 = activity.calendar.getTime();
				activity.calendar.set(Calendar.DATE, 1);
				activity.calendar.set(Calendar.MONTH, Calendar.JANUARY);
				d1 = activity.calendar.getTime();
				break;
			case 6://За все время, конец периода - текущая дата
				d2 = d1;
				// Only the date is set; the time of day is kept from now.
				activity.calendar.set(1970, Calendar.JANUARY, 1);
				d1 = activity.calendar.getTime();
				break;
			default: // 'd2' - текущая дата, d1 = d2
				d2 = d1;
			}
			// Записывает указанные периоды
			String s1 = activity.formatDate(d1);
			String s2 = activity.formatDate(d2);
			activity.startDate.setText(s1);
			activity.endDate.setText(s2);
			activity.updateButtonState();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
	}

}
