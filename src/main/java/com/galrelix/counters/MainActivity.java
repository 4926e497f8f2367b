/*
 * Shows the list of stored counters and serves as the entry screen. onCreate reads saved
 * preferences, builds the views and creates a shared CounterStore. onResume then either forwards a
 * date range picked earlier to SelectCountersActivity, or checks the key file and starts a
 * LoadRecordsTask. Loaded records come back through buildRows, which turns each RecordItem into a
 * four-line row map ordered by displayMode and hands the result to a ListUpdater on the UI thread.
 * Many fields are public static so other classes can reach them, as ReportActivity does with
 * counterStore, portrait and enabledFlags; savePreferences writes the settings part of that state
 * back under the keys onCreate reads.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velraria.serial.io.transport.Transport;
import com.velraria.serial.io.usb.UsbSerialFinder;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainActivity extends Activity implements
        PopupMenu.OnMenuItemClickListener {
    /**
     * Selects the row layout in buildRows and the matching lookup key in getCounterIdAt. Modes 1,
     * 2 and 3 put the name, location or last date in the header, and any other value puts the
     * serial there.
     */
    public static int displayMode = 0;
    /**
     * Stored under orientationKey, where true requests portrait and false landscape.
     * ReportActivity reads it to choose its own orientation.
     */
    public static boolean portrait;
    /**
     * Replaced by a new store in every onCreate. getCounterIdAt and ReportActivity use it without
     * a null check, so it must be set before they run.
     */
    public static CounterStore counterStore;
    /**
     * Name of the app: its folder on external storage and its database are called so too.
     */
    public static final String appKey = "ESXML80020";
    /**
     * Holds the package versionName, or "0.0.0" when the package manager cannot find this package.
     */
    public static String appVersion;
    public static boolean gaEnabled;
    public static boolean sortDescending = false;
    /**
     * Saved under "pg" and read back with a default of 60.
     */
    public static int refreshPeriod;
    /**
     * Holds one flag per report channel, indexed 0 to 3. ReportActivity writes a channel only when
     * its flag is set; by default only the first is on.
     */
    public static boolean[] enabledFlags = new boolean[4];
    /**
     * findUsbCounter looks for ports only when both this manager and usbDevice are non-null.
     */
    static UsbManager usbManager = null;
    static UsbDevice usbDevice = null;
    /**
     * Holds one map per RecordItem, keyed "header", "line2", "line3" and "line4". Each buildRows
     * call replaces the whole list with a new one.
     */
    List counterRows;
    ListView counterList;
    ProgressBar progressBar;
    TextView noCountersText;
    /**
     * Assigned in onCreate; savePreferences and the orientation toggle rely on it having been set
     * there first.
     */
    private static SharedPreferences prefs;
    /**
     * Null until onCreate stores the application context.
     */
    private static Context appContext = null;
    private final String orientationKey = "PREF_ORIENTATION";
    private ImageButton menuButton, backButton;
    private TextView headerTitle;
    // date range from activity result
    private long startDate, endDate;
    private boolean hasDateRange;
    /**
     * Becomes true once License.load accepts the key file, after which checkLicense stops
     * checking. The license menu item resets it so the next resume checks again.
     */
    private boolean keyValid = false;

    long selectedId = -1;
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * Returns the first port that UsbSerialFinder.findPorts lists, or null when no USB manager or
     * device is set or the list is empty.
     */
    public static Transport findUsbCounter() {
        if (usbManager != null && usbDevice != null) {
            List<Transport> lt = UsbSerialFinder.findPorts(usbManager, usbDevice);
            if (lt.size() > 0) {
                return lt.get(0);
            }
        }
        return null;
    }

    /**
     * Each key written here matches one that onCreate reads. apply() stores the values
     * asynchronously, so this returns before they reach disk.
     */
    public static void savePreferences() {
        SharedPreferences.Editor peditor = prefs.edit();
        peditor.putBoolean("ga", gaEnabled);
        peditor.putInt("pg", refreshPeriod);
        peditor.putBoolean("ea", enabledFlags[0]);
        peditor.putBoolean("eb", enabledFlags[1]);
        peditor.putBoolean("ec", enabledFlags[2]);
        peditor.putBoolean("ed", enabledFlags[3]);
        peditor.apply();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    /**
     * принимает загруженый массив данных,
     * формирует строки для ListView и запускает обновление списка
     * @param counterList массив объектов RecordItem
     */
    void buildRows(List<RecordItem> counterList) {
        counterRows = new ArrayList<Map<String, String>>();
        String key2 = "line2", key3 = "line3", key4 = "line4";
        for (RecordItem rec : counterList) {
            // Stops early when the current thread is interrupted. The rows built so far are still
            // handed to the ListUpdater.
            if (Thread.currentThread().isInterrupted())
                break;
            Map<String, String> m = new HashMap<String, String>(4);
            // Example: in mode 2, a record whose location is "Hall" gets "Hall" as header,
            // followed by name, serial and last date.
            switch (displayMode) {
                default:
                    m.put("header", rec.serial);
                    m.put(key2, rec.name);
                    m.put(key3, rec.location);
                    m.put(key4, rec.lastDate);
                    break;
                case 1:
                    m.put("header", rec.name);
                    m.put(key2, rec.location);
                    m.put(key3, rec.serial);
                    m.put(key4, rec.lastDate);
                    break;
                case 2:
                    m.put("header", rec.location);
                    m.put(key2, rec.name);
                    m.put(key3, rec.serial);
                    m.put(key4, rec.lastDate);
                    break;
                case 3:
                    m.put("header", rec.lastDate);
                    m.put(key2, rec.serial);
                    m.put(key3, rec.name);
                    m.put(key4, rec.location);
                    break;
            }
            counterRows.add(m);
        }
        // runOnUiThread runs the ListUpdater at once when already on the UI thread and posts it
        // otherwise, so buildRows may be called from a worker thread.
        runOnUiThread(new ListUpdater(this, counterList));
    }

    private void checkLicense() {
        // формируем полный путь к файлу ключа
        StringBuilder sb = new StringBuilder();
        // Builds "<external storage>/ESXML80020/", the same folder name as appKey, written out
        // literally here.
        sb.append(Environment.getExternalStorageDirectory().getPath()).append("/");
        sb.append("ESXML80020").append("/");
        String keyPath = sb.toString();
        // проверяем ключ
        if (!keyValid) {
            // получаем идентификатор устройства (IMEI)
            TelephonyManager phonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId = phonyManager.getDeviceId();
            // A null ID is replaced by an empty string, so License.load always receives a string.
            if (deviceId == null)
                deviceId = "";
            // Each listed exception only prints its stack trace and leaves keyValid false.
            // onResume still goes on to load counters afterwards.
            try {
                if (License.load(deviceId, keyPath+"key.txt"))
                    keyValid = true;
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (SignatureException e) {
                e.printStackTrace();
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the async loading of counters.
     */
    final void loadCounters() {
        progressBar.setVisibility(View.VISIBLE);
        LoadRecordsTask recordsTask = new LoadRecordsTask(this);
        // Runs the AsyncTask with a single null Void argument, which means no input.
        recordsTask.execute((Void) null);
    }

    /**
     * Gets the ID of selected counter by list position.
     * @param menuPosition position of the selected item in the list
     * @return ID of selected counter or -1 if the position is out of range
     */
    long getCounterIdAt(int menuPosition) {
        long id = -1;
        if (menuPosition >= 0 && menuPosition <= counterRows.size()) {
            // get serial
            Map<String, String> row = (Map<String, String>) counterRows.get(menuPosition);
            String selectedKey;
            // принимаем во внимание текущий режим отображения
            switch (displayMode) {
                default:
                    selectedKey = "header";
                    break;
                case 1:
                    selectedKey = "line3";
                    break;
                case 2:
                    selectedKey = "line3";
                    break;
                case 3:
                    selectedKey = "line2";
                    break;
            }
            String selected = row.get(selectedKey);
            // An empty serial skips the lookup and returns -1.
            if (!selected.isEmpty()) {
                // find counter
                Counter counter = counterStore.findCounter(0, selected, null, null, null);
                id = counter == null ? -1 : counter.rowId;
            }
        }
        return id;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK changes state; any other result leaves hasDateRange as it was.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    // Request 1 is the date picker opened by "export all reports". Both extras
                    // become date keys and are flagged for onResume, which runs after this
                    // callback.
                    case 1:
                        startDate = CounterStore.dateToKey(data.getStringExtra("date_start"));
                        endDate = CounterStore.dateToKey(data.getStringExtra("date_end"));
                        hasDateRange = true;
                        break;
                    // A successful result for any other request code clears a range that is still
                    // pending.
                    default:
                        hasDateRange = false;
                        break;
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Orientation is restored from preferences before the layout is inflated, defaulting to
        // portrait.
        portrait = prefs.getBoolean(orientationKey, true);
        setRequestedOrientation(portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_main);
        appContext = getApplicationContext();
        // initialize counter interface
        counterStore = new CounterStore(this);
        // initialize GUI
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.title_activity_main);
        backButton = (ImageButton) findViewById(R.id.b_title_back);
        backButton.setVisibility(View.INVISIBLE);
        menuButton = (ImageButton) findViewById(R.id.b_title_menu);
        menuButton.setOnClickListener(new MenuClickListener(this));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noCountersText = (TextView) findViewById(R.id.no_counters);
        counterList = (ListView) findViewById(R.id.counter_list);
        counterList.setOnItemClickListener(new ItemClickListener(this));
        counterList.setOnItemLongClickListener(new ItemLongClickListener(this));
        // получим версию программы
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            appVersion = "0.0.0";
        }
        TextView textView = (TextView) findViewById(R.id.version);
        final String version_text = getString(R.string.version) + " " + appVersion;
        textView.setText(version_text);
        // получить ранее сохраненные параметры
        gaEnabled = prefs.getBoolean("ga", false);
        refreshPeriod = prefs.getInt("pg", 60);
        enabledFlags[0] = prefs.getBoolean("ea", true);
        enabledFlags[1] = prefs.getBoolean("eb", false);
        enabledFlags[2] = prefs.getBoolean("ec", false);
        enabledFlags[3] = prefs.getBoolean("ed", false);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_multi_read:
                startActivity(new Intent(this, SelectCountersActivity.class)
                        .putExtra("multi_read", true));
                return true;
            // Sort and search are consumed without doing anything.
            case R.id.action_sort:
            case R.id.action_search:
                return true;
            case R.id.action_add:
                startActivity(new Intent(this, InfoActivity.class)
                        .putExtra("add_new", true));
                return true;
            case R.id.action_setup:
                startActivity(new Intent(this, SetupActivity.class));
                return true;
            case R.id.action_export_all_reports:
                // counterId 0 is passed to GetDateActivity to mean all counters.
                GetDateActivity.counterId = 0; // get all counters
                // The chosen range returns with request code 1 and is handled in onActivityResult.
                GetDateActivity.launch(this, R.string.export_all_reports, 1);
                return true;
            case R.id.action_delete_all_reports:
                // With report_action 2, ReportActivity asks for a range and then offers to delete
                // the reports of all counters.
                startActivity(new Intent(this, ReportActivity.class)
                        .putExtra("report_action", 2));
                return true;
            case R.id.action_goto_reports:
                File reportDir = new File(ReportActivity.reportsPath);
                // The reports folder is created first, so the viewer opens a path that exists.
                if (!reportDir.exists()) reportDir.mkdirs();
                Uri uri = Uri.parse(ReportActivity.reportsPath);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "resource/folder");
                startActivity(Intent.createChooser(intent, "Открыть папку"));
                return true;
            case R.id.action_license:
                // Clearing the flag makes checkLicense call License.load again on the resume after
                // CheckActivity closes.
                keyValid = false;
                startActivity(new Intent(this, CheckActivity.class));
                return true;
            case R.id.display_orientation:
                portrait = !portrait;
                // The toggled value is saved before the orientation is requested, so a restart
                // keeps it.
                prefs.edit().putBoolean(orientationKey, portrait).apply();
                setRequestedOrientation(portrait ?
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                        : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                return true;
        }
        // Returning false for unknown items leaves them to other handlers.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A pending date range is consumed once and sent to SelectCountersActivity as "start" and
        // "end", skipping the key check and the reload. Every other resume re-checks the key (only
        // while keyValid is false) and reloads the list.
        if (hasDateRange) {
            hasDateRange = false;
            startActivity(new Intent(this, SelectCountersActivity.class)
                    .putExtra("start", startDate)
                    .putExtra("end", endDate));
        }
        else {
            checkLicense();
            loadCounters();
        }
    }
}
