/*
 * Robolectric tests of the counter list on MainActivity and the counter form in InfoActivity,
 * checked against MainActivity.counterStore. Form rows are changed the way a user would change
 * them: a row click opens an InputDialog tagged "tag", text or a spinner choice goes in, and save
 * is pressed. The stored counter is then read back through findCounter. Other tests cover the
 * refusal messages, deletion by long tap together with the counter's reports, the reports folder
 * chooser, and the orientation flag kept in MainActivity.portrait.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.util.Map;

/** Jobs 2, 3, 4, 14 and 15: adding, editing and removing counters, the reports folder, orientation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Taps an info row, types into its dialog and saves. */
    private static void edit(InfoActivity info, int row, String text) {
        // A null view is enough to open the row's dialog, which is then found by its fragment tag.
        info.infoList.performItemClick(null, row, row);
        InputDialog dialog = Ui.dialog(info, "tag");
        dialog.inputField.setText(text);
        Ui.press(dialog, R.id.b_save);
    }

    /** Taps an info row and picks a choice in its dialog. */
    private static void choose(InfoActivity info, int row, int choice) {
        info.infoList.performItemClick(null, row, row);
        InputDialog dialog = Ui.dialog(info, "tag");
        dialog.choiceSpinner.setSelection(choice);
        Ui.press(dialog, R.id.b_save);
    }

    private static String message(InfoActivity info, String tag) {
        return ((MessageDialog) Ui.dialog(info, tag)).message;
    }

    private static ActivityController<InfoActivity> addScreen(ActivityController<MainActivity> main) {
        // Reset before every add; the form then opens with the defaults checked in
        // addCounterFromMenu.
        InfoActivity.pendingCounterId = -1;
        main.get().onMenuItemClick(new RoboMenuItem(R.id.action_add));
        return Ui.next(main.get(), InfoActivity.class);
    }

    @Test
    public void addCounterFromMenu() {
        ActivityController<MainActivity> main = Ui.main();
        ActivityController<InfoActivity> add = addScreen(main);
        InfoActivity info = add.get();
        // Row indexes used throughout, as the saved fields show: 0 serial number, 1 code, 2 name,
        // 7 level, 8 password, 10 type, 11 IP use, 12 IP address, 13 IP port.
        assertEquals(14, info.infoItems.size());
        assertEquals("1", info.getMessage(6));
        assertEquals("111111", info.getMessage(8));
        assertEquals("M230", info.getMessage(10));
        assertEquals("Нет", info.getMessage(11));
        assertEquals("0", info.getMessage(13));

        edit(info, 0, "12345678");
        edit(info, 1, "77");
        edit(info, 2, "ООО Свет");
        choose(info, 11, 1);
        edit(info, 12, "127.0.0.1");
        edit(info, 13, "65535");
        // Here reportButton saves the form; Ui.idle lets the save complete before the finishing
        // check.
        info.reportButton.performClick();
        Ui.idle();
        assertTrue(info.isFinishing());
        add.pause().stop().destroy();
        // Looked up by serial number with id 0; editCounterFromItsRow looks up by id instead.
        Counter counter = MainActivity.counterStore.findCounter(0, "12345678", null, null, null);
        assertEquals("77", counter.code);
        assertEquals("ООО Свет", counter.name);
        // The password was never edited, so the form default 111111 is what is stored.
        assertEquals(111111, counter.psw);
        assertEquals(65535, counter.ipPort);

        // A second add form starts with an empty serial number and IP off, so nothing carries over
        // from the saved counter.
        InfoActivity next = addScreen(main).get();
        assertEquals("", next.getMessage(0));
        assertEquals("Нет", next.getMessage(11));

        // Pausing and resuming makes the main screen reload its list. waitFor is needed because
        // the list becomes visible only after that load.
        main.pause().resume();
        Ui.waitFor(() -> main.get().counterList.getVisibility() == View.VISIBLE);
        // Each list row is a map; its "header" key holds the serial number.
        assertEquals("12345678", ((Map<?, ?>) main.get().counterRows.get(0)).get("header"));
    }

    @Test
    public void addCounterRefusesBadInput() {
        ActivityController<MainActivity> main = Ui.main();
        InfoActivity info = addScreen(main).get();
        // Checks run in a fixed order, and each message appears only once the earlier ones pass:
        // serial number, code, IP address, IP port, duplicate serial, licence limit.
        info.reportButton.performClick();
        assertEquals("Не задан серийный номер", message(info, "no_sn"));
        edit(info, 0, "12345678");
        info.reportButton.performClick();
        assertEquals("Не задан код", message(info, "no_code"));
        edit(info, 1, "77");

        choose(info, 11, 1);
        // 300 is outside 0 to 255, so the address is refused.
        edit(info, 12, "300.1.1.1");
        info.reportButton.performClick();
        assertEquals("Неверный IP адрес", message(info, "wrong_ip_adr"));
        edit(info, 12, "127.0.0.1");
        info.reportButton.performClick();
        // The port is still at its default of 0 and is refused; 5000 and 65535 pass.
        assertEquals("Неверный номер IP порта", message(info, "wrong_ip_port"));
        assertNull(MainActivity.counterStore.findCounter(0, "12345678", null, null, null));

        // A counter with the same serial number is put straight into the store, so the next save
        // hits the duplicate check.
        Ui.addCounter("12345678", 0);
        info.reportButton.performClick();
        assertEquals("Счетчик с таким серийным номером уже есть", message(info, "no_cnt"));
        edit(info, 0, "87654321");
        edit(info, 13, "5000");
        info.reportButton.performClick();
        // With one counter already stored and no licence, a new serial number is still refused,
        // and nothing is saved.
        assertEquals("Без лицензии доступен только один счетчик", message(info, "add_cnt_err"));
        assertNull(MainActivity.counterStore.findCounter(0, "87654321", null, null, null));
    }

    @Test
    public void editCounterFromItsRow() {
        ActivityController<MainActivity> main = Ui.main();
        long id = Ui.addCounter("12345678", 0);
        main.pause().resume();
        Ui.waitFor(() -> main.get().counterList.getVisibility() == View.VISIBLE);
        // A tap on the only counter row opens its InfoActivity, which Ui.next starts.
        main.get().counterList.performItemClick(null, 0, 0);
        InfoActivity info = Ui.next(main.get(), InfoActivity.class).get();
        assertEquals("12345678", info.getMessage(0));
        assertEquals("ООО Свет", info.getMessage(2));

        // In the edit form each dialog save writes to the store at once, so the lookup below sees
        // all four changes without reportButton.
        edit(info, 2, "ООО Тьма");
        edit(info, 7, "2");
        choose(info, 10, 2);
        choose(info, 11, 1);
        Counter counter = MainActivity.counterStore.findCounter(id, null, null, null, null);
        assertEquals("ООО Тьма", counter.name);
        assertEquals(2, counter.level);
        assertEquals(2, counter.cType);
        assertTrue(counter.useIp);
        // Type choice 2 shows as M234; the add form's default choice shows as M230.
        assertEquals("M234", info.getMessage(10));
    }

    @Test
    public void removeCounterOnLongTap() {
        ActivityController<MainActivity> main = Ui.main();
        long id = Ui.addCounter("12345678", 0);
        // One report for yesterday, so the test can see it go along with the counter.
        MainActivity.counterStore.saveReport(new Report(0, id, Ui.key(-1), "0000", "0030", new int[] {1, 2, 3, 4}, 1, 0));
        main.pause().resume();
        Ui.waitFor(() -> main.get().counterList.getVisibility() == View.VISIBLE);
        main.get().counterList.getOnItemLongClickListener().onItemLongClick(main.get().counterList, null, 0, 0);
        Ui.press(Ui.dialog(main.get(), "del_rep"), R.id.b_ok);
        // The empty-list text appears once the removal and the reload have finished.
        Ui.waitFor(() -> main.get().noCountersText.getVisibility() == View.VISIBLE);
        assertNull(MainActivity.counterStore.findCounter(id, null, null, null, null));
        // countReports leaves a report cursor open in the store, so closeReportCursor must follow.
        assertEquals(0, MainActivity.counterStore.countReports(id, 0, 0, "lastDate", false));
        MainActivity.counterStore.closeReportCursor();
    }

    @Test
    public void gotoReportsOffersTheFolder() {
        ActivityController<MainActivity> main = Ui.main();
        main.get().onMenuItemClick(new RoboMenuItem(R.id.action_goto_reports));
        Intent chooser = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The view intent's data is the folder path itself, which must end with the app's Reports
        // folder and already exist.
        assertEquals(ReportActivity.reportsPath, view.getDataString());
        assertTrue(ReportActivity.reportsPath.endsWith("/ESXML80020/Reports/"));
        assertTrue(new File(ReportActivity.reportsPath).isDirectory());
    }

    @Test
    public void orientationFlipsAndIsKept() {
        ActivityController<MainActivity> main = Ui.main();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, main.get().getRequestedOrientation());
        // The menu item flips the static MainActivity.portrait flag, which the screens read in
        // onCreate, so a new main screen and a SetupActivity also open in landscape.
        main.get().onMenuItemClick(new RoboMenuItem(R.id.display_orientation));
        assertFalse(MainActivity.portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.get().getRequestedOrientation());

        MainActivity again = Ui.main().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, again.getRequestedOrientation());
        SetupActivity setup = Ui.start(SetupActivity.class, null).get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, setup.getRequestedOrientation());
    }
}
