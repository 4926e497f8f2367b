/*
 * Drives SetupActivity's settings list, rows 0 to 6. A click on a row opens an InputDialog tagged
 * setup, and saving it stores the value. Saved values are checked in the sender record from
 * loadSender, in the default SharedPreferences, and in the row texts of a second SetupActivity.
 * The other tests check that import and export are refused without a licence. They also follow an
 * exported configuration file through FilePickerActivity and back into the store.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** Jobs 10, 11 and 12: setup, importing and exporting the configuration. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    private static String shown(SetupActivity setup, int row) {
        return (String) ((Map<?, ?>) setup.items.get(row)).get("message");
    }

    /**
     * Clicks the row, passing the row number as both position and id, and returns the dialog
     * tagged setup that the click opens.
     */
    private static InputDialog open(SetupActivity setup, int row) {
        setup.settingsList.performItemClick(null, row, row);
        return Ui.dialog(setup, "setup");
    }

    @Test
    public void setupStoresSenderAndPreferences() {
        Ui.main();
        SetupActivity setup = Ui.start(SetupActivity.class, null).get();
        assertEquals("9600,8,N,1", shown(setup, 3));
        assertEquals("Нет", shown(setup, 4));
        assertEquals("60 минут", shown(setup, 5));
        assertEquals("A+", shown(setup, 6));

        // Rows 0 to 3 are text fields whose texts become the sender's serial, inn, enabled flag
        // ("Да" gives true) and location, as checked below.
        String[] texts = {"ООО Отправитель", "7700000002", "Да", "19200,8,E,1"};
        for (int row = 0; row < texts.length; row++) {
            InputDialog dialog = open(setup, row);
            dialog.inputField.setText(texts[row]);
            Ui.press(dialog, R.id.b_save);
        }
        InputDialog dialog = open(setup, 4);
        dialog.choiceSpinner.setSelection(1);
        Ui.press(dialog, R.id.b_save);
        // Row 5's first choice stores pg as 30 and shows "30 минут", against the default of 60.
        dialog = open(setup, 5);
        dialog.choiceSpinner.setSelection(0);
        Ui.press(dialog, R.id.b_save);
        // Row 6 is a multiple choice with item 0 already checked. Checking item 2 as well stores
        // ea and ec as true and shows "A+,R+".
        dialog = open(setup, 6);
        assertTrue(dialog.multiChoiceList.isItemChecked(0));
        dialog.multiChoiceList.setItemChecked(2, true);
        Ui.press(dialog, R.id.b_save);

        CounterEditor sender = MainActivity.counterStore.loadSender();
        assertEquals("ООО Отправитель", sender.serial);
        assertEquals("7700000002", sender.inn);
        assertEquals("19200,8,E,1", sender.location);
        assertTrue(sender.enabled);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertTrue(prefs.getBoolean("ga", false));
        assertEquals(30, prefs.getInt("pg", 0));
        // Each default passed to getBoolean is the opposite of the expected value, so a key that
        // was never written fails the check.
        assertArrayEquals(new boolean[] {true, false, true, false}, new boolean[] {prefs.getBoolean("ea", false),
                prefs.getBoolean("eb", true), prefs.getBoolean("ec", false), prefs.getBoolean("ed", true)});

        // A new main screen and a new SetupActivity read every value back from storage, not from
        // the first activity.
        Ui.main();
        SetupActivity again = Ui.start(SetupActivity.class, null).get();
        assertEquals(Arrays.asList("ООО Отправитель", "7700000002", "Да", "19200,8,E,1", "Да", "30 минут", "A+,R+"),
                Arrays.asList(shown(again, 0), shown(again, 1), shown(again, 2), shown(again, 3),
                        shown(again, 4), shown(again, 5), shown(again, 6)));
    }

    @Test
    public void importAndExportAreRefusedUnlicensed() {
        Ui.main();
        SetupActivity setup = Ui.start(SetupActivity.class, null).get();
        setup.findViewById(R.id.b_import).performClick();
        MessageDialog refused = Ui.dialog(setup, "l");
        assertEquals("Импорт и экспорт настроек доступны только по лицензии", refused.message);
        Ui.press(refused, R.id.b_ok);
        // After the refusal no file picker or other activity has been started.
        assertNull(shadowOf(setup).getNextStartedActivity());

        setup.findViewById(R.id.b_export).performClick();
        assertEquals("Импорт и экспорт настроек доступны только по лицензии", ((MessageDialog) Ui.dialog(setup, "l")).message);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ESXML80020/esxml80020_export.cfg").exists());
    }

    @Test
    public void importPicksTheExportedConfiguration() throws Exception {
        Ui.main();
        long id = Ui.addCounter("12345678", 5000);
        // The password becomes 12345 in place of addCounter's 111111, so the import must bring
        // back this value and not the first one.
        MainActivity.counterStore.saveCounter(id, null, null, null, null, -1, 0, 12345, -1, -1, null, -1, null, 0);
        MainActivity.counterStore.saveSender("ООО Отправитель", "7700000002", "9600,8,N,1", "1");
        File dir = new File(Environment.getExternalStorageDirectory(), "ESXML80020");
        new File(dir, "old").mkdirs();
        assertTrue(MainActivity.counterStore.exportFile(dir.getPath()));
        // notes.txt does not end in .cfg, so the picker leaves it out and lists only the folder
        // and the exported file.
        assertTrue(new File(dir, "notes.txt").createNewFile());
        // Deleting the counter and replacing the sender means only the import can bring their
        // values back.
        MainActivity.counterStore.deleteCounter(id);
        MainActivity.counterStore.saveSender("Другой", "1", "", "0");

        ActivityController<SetupActivity> setup = Ui.start(SetupActivity.class, null);
        ArrayList<String> endings = new ArrayList<>(Arrays.asList(".cfg"));
        FilePickerActivity picker = Ui.start(FilePickerActivity.class,
                new Intent().putStringArrayListExtra("accepted_file_extensions", endings)).get();
        ListView list = picker.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("old", ((File) list.getAdapter().getItem(0)).getName());
        assertEquals("esxml80020_export.cfg", ((File) list.getAdapter().getItem(1)).getName());
        // Clicking the folder opens it, and the empty folder lists nothing. Back then returns to
        // the parent list instead of finishing the picker.
        list.performItemClick(null, 0, 0);
        assertEquals(0, list.getAdapter().getCount());
        picker.onBackPressed();
        assertFalse(picker.isFinishing());
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // The picker's result is handed to SetupActivity by hand, and the import dialog then asks
        // for confirmation before anything is read.
        setup.get().onActivityResult(0, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Ui.press(Ui.dialog(setup.get(), "import"), R.id.b_ok);
        assertEquals("ОК", ((MessageDialog) Ui.dialog(setup.get(), "import_res")).message);
        Counter counter = MainActivity.counterStore.findCounter(0, "12345678", null, null, null);
        assertEquals("ООО Свет", counter.name);
        assertEquals("127.0.0.1", counter.ipAdr);
        assertEquals(5000, counter.ipPort);
        assertEquals(12345, counter.psw);
        CounterEditor sender = MainActivity.counterStore.loadSender();
        assertEquals("ООО Отправитель", sender.serial);
        assertTrue(sender.enabled);

        // A file that can't be read leaves the configuration as it was.
        assertFalse(MainActivity.counterStore.importFile(new File(dir, "missing.cfg").getPath()));
        // The counter restored by the earlier import is still found after the failed one.
        assertNotNull(MainActivity.counterStore.findCounter(0, "12345678", null, null, null));
    }
}
