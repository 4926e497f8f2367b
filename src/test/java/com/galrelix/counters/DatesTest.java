/*
 * Robolectric tests of GetDateActivity's period presets and date checks, and of CounterStore's
 * conversion between dd-MM-yyyy text and yyyyMMdd number keys. The screen test picks periods from
 * the spinner and reads both date fields. It then types bad dates and presses OK to see the field
 * errors, and checks that no result is set. Finally it enters a valid range, which finishes the
 * activity with RESULT_OK and returns date_end.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** Job 16: the date range screen, and the calendar rules its dates follow. */
@RunWith(RobolectricTestRunner.class)
public class DatesTest {

    private static void pick(GetDateActivity dates, int period) {
        // Ui.idle lets the spinner's selection reach the activity before the fields are read.
        dates.periodType.setSelection(period);
        Ui.idle();
    }

    @Test
    public void presetPeriodsAndDateErrors() {
        // Static, so it is set before the activity is created.
        GetDateActivity.headerRes = R.string.gda_do_read;
        GetDateActivity dates = Ui.start(GetDateActivity.class, null).get();
        // Default range runs from the first of this month to today: Ui.day(0) with its first two
        // characters replaced by 01.
        assertEquals("01" + Ui.day(0).substring(2), dates.startDate.getText().toString());
        assertEquals(Ui.day(0), dates.endDate.getText().toString());

        pick(dates, 1);
        assertEquals(Ui.day(-1), dates.startDate.getText().toString());
        assertEquals(Ui.day(-1), dates.endDate.getText().toString());
        pick(dates, 2);
        // Period 2 is the last full week. The end is a Sunday within the seven days before today,
        // and the start is six days earlier.
        long start = CounterStore.dateToKey(dates.startDate.getText().toString());
        long end = CounterStore.dateToKey(dates.endDate.getText().toString());
        assertTrue(end < Ui.key(0) && end >= Ui.key(-7));
        Calendar sunday = Calendar.getInstance();
        // The key is split back into year, zero-based month and day: 20240229 gives 2024, 1, 29.
        sunday.set((int) end / 10000, (int) end / 100 % 100 - 1, (int) end % 100);
        assertEquals(Calendar.SUNDAY, sunday.get(Calendar.DAY_OF_WEEK));
        sunday.add(Calendar.DATE, -6);
        assertEquals(start, sunday.get(Calendar.YEAR) * 10000 + (sunday.get(Calendar.MONTH) + 1) * 100 + sunday.get(Calendar.DAY_OF_MONTH));
        pick(dates, 6);
        assertEquals("01-01-1970", dates.startDate.getText().toString());
        assertEquals(Ui.day(0), dates.endDate.getText().toString());

        // Day 32 fails the date check; the error is set on the field and nothing is returned.
        dates.startDate.setText("32-01-2026");
        dates.okButton.performClick();
        assertEquals("Неверная дата", dates.startDate.getError().toString());
        dates.startDate.setText(Ui.day(0));
        dates.endDate.setText(Ui.day(-1));
        dates.okButton.performClick();
        assertEquals("Конечная дата раньше начальной", dates.endDate.getError().toString());
        // No result intent exists, so neither failed check closed the screen.
        assertNull(shadowOf(dates).getResultIntent());

        dates.endDate.setText(Ui.day(0));
        dates.okButton.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(dates).getResultCode());
        assertEquals(Ui.day(0), shadowOf(dates).getResultIntent().getStringExtra("date_end"));
        assertTrue(dates.isFinishing());
    }

    @Test
    public void dateKeysFollowTheCalendar() {
        // Leap years follow the Gregorian rule: every fourth year, except centuries not divisible
        // by 400. Impossible dates, one-digit day or month, and years from 2100 on all give 0,
        // while 31-12-2099 survives a round trip.
        assertEquals(20240229, CounterStore.dateToKey("29-02-2024"));
        assertEquals(20000229, CounterStore.dateToKey("29-02-2000"));
        assertEquals(0, CounterStore.dateToKey("29-02-2023"));
        assertEquals(0, CounterStore.dateToKey("29-02-1900"));
        assertEquals(0, CounterStore.dateToKey("31-04-2026"));
        assertEquals(0, CounterStore.dateToKey("01-01-2100"));
        assertEquals(0, CounterStore.dateToKey("1-1-2026"));
        assertEquals("31-12-2099", CounterStore.formatDate(CounterStore.dateToKey("31-12-2099")));
    }
}
