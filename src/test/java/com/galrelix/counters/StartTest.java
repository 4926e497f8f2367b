/*
 * Launches the main screen through Ui.main and turns what it shows into text. The text holds the
 * header title and the version line, then either the empty-list text or one line of map values per
 * counter row. The text is printed and checked first with no counters, then after a counter is
 * added and the screen is paused and resumed.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

/** Starts the app as Android launches it and prints what the main screen shows (job 1). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static String show(MainActivity main) {
        StringBuilder screen = new StringBuilder();
        screen.append(((TextView) main.findViewById(R.id.header_title)).getText()).append('\n');
        screen.append(((TextView) main.findViewById(R.id.version)).getText()).append('\n');
        // The empty text and the counter rows are never printed together; the empty text's
        // visibility decides which one appears.
        if (main.noCountersText.getVisibility() == View.VISIBLE)
            screen.append(main.noCountersText.getText()).append('\n');
        else
            for (Object row : main.counterRows)
                screen.append(((Map<?, ?>) row).values()).append('\n');
        System.out.print(screen);
        return screen.toString();
    }

    @Test
    public void mainScreenShowsTitleVersionAndCounters() {
        ActivityController<MainActivity> main = Ui.main();
        assertEquals("Счетчики\nВерсия 1.0\nНет счетчиков\n", show(main.get()));

        Ui.addCounter("12345678", 0);
        main.pause().resume();
        // After resume, the main looper is idled until the counter list turns visible.
        Ui.waitFor(() -> main.get().counterList.getVisibility() == View.VISIBLE);
        show(main.get());
        Map<?, ?> row = (Map<?, ?>) main.get().counterRows.get(0);
        assertEquals("12345678", row.get("header"));
        assertEquals("ООО Свет", row.get("line2"));
        assertEquals("Москва, ул. Мира, 1", row.get("line3"));
        assertEquals("нет отчетов", row.get("line4"));
        assertEquals(View.GONE, main.get().noCountersText.getVisibility());
    }
}
