/*
 * Exercises a counter's report list, report export and report deletion through Robolectric, screen
 * by screen. Each test starts the main screen with Ui.main and stores one counter with three hour
 * reports through counterWithReports. Every later step reads or writes that data in the static
 * MainActivity.counterStore. Screens follow each other through Ui.next, and the date screen is
 * answered with Ui.returnDates. Results are checked in list rows, in the XML files written under
 * ReportActivity.reportsPath and in report counts taken straight from the store.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** Jobs 7, 8 and 9: a counter's reports, exporting all reports, deleting all reports. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    /** The counter with two active hour reports yesterday and one three days ago; returns its id. */
    private static long counterWithReports() {
        long id = Ui.addCounter("12345678", 0);
        MainActivity.counterStore.saveSender("ООО Отправитель", "7700000002", "9600,8,N,1", "0");
        // Yesterday gets two consecutive hours, 0000-0100 and 0100-0200, each holding 12345 and
        // 500. The by-counter export checks the first hour and the by-account export the second.
        for (String[] hour : new String[][] {{"0000", "0100"}, {"0100", "0200"}})
            MainActivity.counterStore.saveReport(new Report(0, id, Ui.key(-1), hour[0], hour[1], new int[] {12345, 0, 500, 0}, 1, 0));
        MainActivity.counterStore.saveReport(new Report(0, id, Ui.key(-3), "0000", "0100", new int[] {1, 1, 1, 1}, 1, 0));
        return id;
    }

    /**
     * Counts the counter's reports dated from fromDays to toDays days from today, both turned into
     * store keys by Ui.key, and closes the store's report cursor before returning the count.
     */
    private static int reports(long id, int fromDays, int toDays) {
        int count = MainActivity.counterStore.countReports(id, Ui.key(fromDays), Ui.key(toDays), "lastDate", false);
        MainActivity.counterStore.closeReportCursor();
        return count;
    }

    /** Waits for the export thread's closing dialog and returns its text. */
    private static String exported(ReportActivity report) {
        // The export runs off the main thread, so the main looper is idled until a dialog text
        // starting with "Подготовлено" appears. An earlier dialog with other text does not end the
        // wait.
        Ui.waitFor(() -> report.dialog != null && report.dialog.message.startsWith("Подготовлено"));
        return report.dialog.message;
    }

    private static String file(String path) throws Exception {
        return new String(Files.readAllBytes(new File(ReportActivity.reportsPath + path).toPath()), "UTF-8");
    }

    private static String fileDate(int days) {
        return String.valueOf(Ui.key(days));
    }

    @Test
    public void counterReportsListExportAndDelete() throws Exception {
        Ui.main();
        long id = counterWithReports();
        ActivityController<InfoActivity> info = Ui.start(InfoActivity.class, new Intent().putExtra("counter_id", id));
        info.get().reportButton.performClick();
        ActivityController<ReportActivity> report = Ui.next(info.get(), ReportActivity.class);
        assertEquals(3, report.get().reportList.getAdapter().getCount());
        Map<?, ?> row = (Map<?, ?>) report.get().reportList.getAdapter().getItem(1);
        assertEquals(Ui.day(-1), row.get("name"));
        // The stored 12345 and 500 show as 1.2345 and 0.0500, each divided by 10000 with four
        // decimals, while the zeros show as a plain 0.
        assertEquals("0000-0100 :  1.2345 / 0 / 0.0500 / 0 кВт", row.get("message"));

        report.get().onMenuItemClick(new RoboMenuItem(R.id.action_export_reports));
        Ui.returnDates(report, Ui.day(-1), Ui.day(-1));
        assertEquals("Подготовлено 1 файлов отчетов.", exported(report.get()));
        // The file name ends with the day of month without its leading zero: a day text beginning
        // "07" gives "7".
        String day = Ui.day(-1).substring(0, 2).replaceFirst("^0", "");
        String xml = file("12345678/80020_7700000002_" + fileDate(-1) + "_" + day + ".xml");
        assertTrue(xml, xml.contains("class=\"80020\""));
        assertTrue(xml, xml.contains("<measuringpoint code=\"7712345678\""));
        assertTrue(xml, xml.contains("<period end=\"0100\" start=\"0000\"><value status=\"0\">1,2345</value></period>"));
        // Screen off and on: the list shows again and nothing is exported a second time.
        Object list = report.get().reportList.getAdapter();
        report.pause().resume();
        Ui.idle();
        // A different adapter object shows that the list was built again on resume.
        assertNotSame(list, report.get().reportList.getAdapter());

        // A fresh ReportActivity is opened straight from an intent with the counter id and
        // report_action 0, not through InfoActivity.
        ActivityController<ReportActivity> again = Ui.start(ReportActivity.class,
                new Intent().putExtra("counter_id", id).putExtra("report_action", 0));
        again.get().onMenuItemClick(new RoboMenuItem(R.id.action_delete_reports));
        Ui.returnDates(again, Ui.day(-1), Ui.day(-1));
        Ui.press(Ui.dialog(again.get(), "del_repors"), R.id.b_ok);
        // Both of yesterday's reports are gone, while the one three days back, outside the range,
        // remains.
        assertEquals(0, reports(id, -1, -1));
        assertEquals(1, reports(id, -3, -3));
    }

    @Test
    public void exportAllReportsByCounterAndByAccount() throws Exception {
        ActivityController<MainActivity> main = Ui.main();
        counterWithReports();
        // When exporting all reports, the main screen itself opens the date screen.
        // SelectCountersActivity is started only after the dates come back.
        main.get().onMenuItemClick(new RoboMenuItem(R.id.action_export_all_reports));
        Ui.returnDates(main, Ui.day(-1), Ui.day(-1));
        ActivityController<SelectCountersActivity> select = Ui.next(main.get(), SelectCountersActivity.class);
        Ui.waitFor(() -> select.get().adapter != null);
        assertEquals(1, select.get().adapter.getCount());
        View export = select.get().findViewById(R.id.b_export);
        export.performClick();
        assertEquals("Подготовлено 1 файлов отчетов.", exported(Ui.next(select.get(), ReportActivity.class).get()));
        assertTrue(file("12345678/80020_7700000002_" + fileDate(-1) + "_"
                + Ui.day(-1).substring(0, 2).replaceFirst("^0", "") + ".xml").contains("1,2345"));

        // Setting row 4 to its second choice, "Да", changes the setting SetupTest stores as ga.
        // With it on, the same export button leads to SelectAccountsActivity instead of
        // ReportActivity.
        Ui.start(SetupActivity.class, null).get().applySetting(4, "Да", 1, null);
        export.performClick();
        ActivityController<SelectAccountsActivity> accounts = Ui.next(select.get(), SelectAccountsActivity.class);
        Ui.waitFor(() -> accounts.get().adapter != null);
        AccountsAdapter adapter = accounts.get().adapter;
        assertEquals("77", adapter.getItemAt(0).name);
        // An unchecked account shown in the checked one's recycled row leaves that one checked.
        adapter.items.add(new AccountItem(accounts.get(), "78", false));
        // The view built for row 0 is handed back as the recycled view for row 1, as a ListView
        // does when it reuses rows.
        adapter.getView(1, adapter.getView(0, null, accounts.get().listView), accounts.get().listView);
        assertTrue(adapter.getItemAt(0).selected);
        // Removing the extra account again leaves only account 77 to export, so one file is
        // expected.
        adapter.items.remove(1);
        accounts.get().findViewById(R.id.b_export).performClick();
        assertEquals("Подготовлено 1 файлов отчетов.", exported(Ui.next(accounts.get(), ReportActivity.class).get()));
        // The by-account file lies in a folder named d77, and its name ends with the day key
        // without the day-of-month suffix of the by-counter files.
        String xml = file("d77/80020_77_" + fileDate(-1) + ".xml");
        assertTrue(xml, xml.contains("<accountpoint code=\"7712345678\""));
        assertTrue(xml, xml.contains("<period end=\"0200\" start=\"0100\"><value status=\"0\">1,2345</value></period>"));
    }

    @Test
    public void deleteAllReportsInTheRange() {
        ActivityController<MainActivity> main = Ui.main();
        long id = counterWithReports();
        main.get().onMenuItemClick(new RoboMenuItem(R.id.action_delete_all_reports));
        // Here the main screen starts ReportActivity first, and ReportActivity opens the date
        // screen, so the dates are returned to it and not to the main screen.
        ActivityController<ReportActivity> report = Ui.next(main.get(), ReportActivity.class);
        Ui.returnDates(report, Ui.day(-2), Ui.day(0));
        MessageDialog confirm = Ui.dialog(report.get(), "del_repors");
        assertTrue(confirm.message, confirm.message.startsWith("Удалить отчеты всех счетчиков\nс " + Ui.day(-2)));
        Ui.press(confirm, R.id.b_ok);
        assertEquals(0, reports(id, -2, 0));
        assertEquals(1, reports(id, -3, -3));
    }
}
