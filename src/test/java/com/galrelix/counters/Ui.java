/*
 * Helpers that let the tests act like a user on Robolectric screens. They start an activity or
 * take the one the previous screen started, answer the date screen, find a dialog fragment by tag
 * and press its buttons. Almost every helper idles the main looper afterwards, so posted work has
 * run before the test looks at the screen. waitFor keeps idling while work finishes on other
 * threads. Dates are built as dd-MM-yyyy texts counted from today and turned into store keys.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/** Taps and waits as a user does, for the tests. */
final class Ui {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until work done on other threads makes the condition true. */
    static void waitFor(BooleanSupplier condition) {
        // The wait fails with an AssertionError after 90 seconds. Each pass sleeps 20 ms so other
        // threads can progress, then idles again.
        long end = System.currentTimeMillis() + 90000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    static ActivityController<MainActivity> main() {
        ActivityController<MainActivity> main = start(MainActivity.class, null);
        // The main screen counts as ready once its progress bar is no longer visible.
        waitFor(() -> main.get().progressBar.getVisibility() != android.view.View.VISIBLE);
        return main;
    }

    /** The activity the last one started, as Android would start it. */
    static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each started
        // activity can be followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", intent);
        return start(type, intent);
    }

    /** Answers the GetDateActivity that the activity opened, as its OK button does. */
    static void returnDates(ActivityController<? extends Activity> caller, String start, String end) {
        ShadowActivity.IntentForResult request = shadowOf(caller.get()).getNextStartedActivityForResult();
        assertNotNull("no date screen opened", request);
        // The caller is paused before the result and resumed after it, as Android delivers a
        // result before onResume.
        caller.pause();
        shadowOf(caller.get()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("date_start", start).putExtra("date_end", end));
        caller.resume();
        idle();
    }

    @SuppressWarnings("unchecked")
    static <T extends DialogFragment> T dialog(Activity activity, String tag) {
        idle();
        T dialog = (T) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no dialog " + tag, dialog);
        return dialog;
    }

    static void press(DialogFragment dialog, int button) {
        dialog.getView().findViewById(button).performClick();
        idle();
    }

    /** A date as the date fields take it, days from today. */
    static String day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        return new SimpleDateFormat("dd-MM-yyyy").format(calendar.getTime());
    }

    static long key(int days) {
        return CounterStore.dateToKey(day(days));
    }

    /** Stores the one counter the unlicensed app allows, reached over IP at the given port. */
    static long addCounter(String serial, int port) {
        MainActivity.counterStore.saveCounter(0, serial, "7700000001", "Москва, ул. Мира, 1", "ООО Свет",
                1, 1, 111111, 0, 0, "77", port > 0 ? 1 : 0, "127.0.0.1", port);
        return MainActivity.counterStore.findCounter(0, serial, null, null, null).rowId;
    }
}
