/*
 * Lists, exports and deletes stored meter reports; the "report_action" intent extra, read in
 * onResume, chooses which. Action 0 lists or exports one counter's reports. Actions 1 and 2 first
 * ask for a date range through GetDateActivity, then export or delete for all counters. Actions 5
 * and 6 export counters whose ids arrive in the intent. A picked range returns in
 * onActivityResult, which only sets flags for the next onResume to act on. createReportFile and
 * writeReportContent build XML for one counter and day from CounterStore's report cursor and the
 * channels enabled in MainActivity.enabledFlags. Exports run on new threads, and
 * sendRefreshMessage, sendMessageText and sendFinishedMessage post codes 1, 2 and 3 to uiHandler.
 */
package com.galrelix.counters;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class ReportActivity extends Activity implements
        PopupMenu.OnMenuItemClickListener {
    /**
     * createReportFile creates one subfolder per counter serial below this path.
     */
    public static final String reportsPath =
            Environment.getExternalStorageDirectory().getPath() + "/ESXML80020/Reports/";
    ListView reportList;
    ProgressBar progressBar;
    TextView noReportsText;
    MessageDialog dialog;
    /**
     * hasSelection is set when the picker for request 1 or 2 returns, whether accepted or not.
     * Together with multiSelect or deleteAllFlag it tells onResume whether to export, delete or
     * close.
     */
    boolean hasSelection, multiSelect;
    /**
     * Stays -1 until the "counter_id" extra or GetDateActivity.counterId sets it.
     */
    long counterId;
    /**
     * Set in onActivityResult and used in onResume, which runs after it; pendingExport is cleared
     * there, so that a later resume shows the list and does not export again.
     */
    boolean deleteAllFlag, pendingExport;  // позволяют определить, что выбор сделан и можно выполнять действия

    private final boolean deleteEnabled = false, exportAllowed = true, debugMode = false;

    /**
     * Receives the message codes 1, 2 and 3 posted by the send methods below.
     */
    private final Handler uiHandler = new ReportDialogHandler(this);
    @SuppressWarnings("FieldCanBeLocal")
    private final String selectionTag = "1";
    /**
     * Used as the sort order of the report queries in both XML builders.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final String sortColumns = "lastDate,s_time";
    /**
     * Labels for channels 01 to 04, indexed the same way as enabledFlags and Report.values.
     */
    private final String[] reportTypeLabels = {
            "показание активного приема",
            "показание активного возврата",
            "показание реактивного приема",
            "показание реактивного возврата"
    };
    private ImageButton menuButton, backButton;
    private TextView headerTitle;
    private int reportAction;
    /**
     * The export and delete menu items do nothing while this is 0.
     */
    int reportCount = 0;
    // начало и конец периода
    long startDate = 0, endDate = 0;

    /**
     * The key is year*10000 + month*100 + day. Calendar's month counts from 0, so 1 is added to
     * keep months 1 to 12.
     */
    long dateToKey(Calendar date) {
        long y = date.get(Calendar.YEAR);
        long m = date.get(Calendar.MONTH) + 1;
        long d = date.get(Calendar.DAY_OF_MONTH);
        return y * 10000L + m * 100L + d;
    }

    /**
     * Inverse of dateToKey: the last two digits give the day, the next two the month (minus 1 for
     * Calendar), and the rest the year.
     */
    GregorianCalendar keyToCalendar(long date, int h, int m, int s) {
        int day = (int) (date % 100L);
        int month = (int) ((date / 100L) % 100L) - 1;
        int year = (int) (date / 10000L);
        return new GregorianCalendar(year, month, day, h, m, s);
    }

    final void sendRefreshMessage() {
        // Code 1 is posted with no data.
        Message msg = uiHandler.obtainMessage(1);
        msg.sendToTarget();
    }

    /**
     * Posted to the UI thread.
     */
    private void showCounterReports(long counterId)
    {
        // runOnUiThread runs the LoadReportListTask directly when already on the UI thread.
        runOnUiThread(new LoadReportListTask(this, counterId));
    }

    /**
     * send any text to the UI handler
     * @param text the text to send
     */
    void sendMessageText(String text) {
        // Code 2 carries the text under bundle key "2".
        Message msg = uiHandler.obtainMessage(2);
        Bundle data = new Bundle();
        data.putString("2", text);
        msg.setData(data);
        msg.sendToTarget();
    }

    /**
     * Shows confirmation dialog
     * @param deleteAll if it is true then reports of all counters would be deleted,
     *                  otherwise reports of one counter
     * @param startDate starting date
     * @param endDate ending date
     */
    private void confirmDelete(boolean deleteAll, long startDate, long endDate)
    {
        String date1 = CounterStore.formatDate(startDate),
                date2 = CounterStore.formatDate(endDate);
        // message text
        String msgText = getString(R.string.del_rep_dlg_hdr) + " " +
                (deleteAll ?
                        getString(R.string.del_rep_all_counters) :
                        getString(R.string.del_rep_one_counter));
        // A bound whose formatted text is empty is left out of the question.
        if (!date1.isEmpty())
            msgText = msgText + "\n" + getString(R.string.del_from) + " " + date1;
        if (!date2.isEmpty())
            msgText = msgText + "\n" + getString(R.string.del_to) + " " + date2;
        msgText = msgText + "?";
        // confirmation dialog
        MessageDialog msgDeleteReports = new MessageDialog(
                getString(R.string.delete_reports), msgText, true);
        // The callback receives the scope and range, so the dialog's answer can act on them.
        msgDeleteReports.setCallback(new DeleteReportsCallback(this, deleteAll, startDate, endDate));
        msgDeleteReports.show(getFragmentManager(), "del_repors");
    }

    private void exportCounters(long[] selectedCounters, long startDate, long endDate) {
        // A null or empty id list starts nothing; otherwise one new thread runs
        // ReportDateRangeTask over all the ids.
        if (selectedCounters != null && selectedCounters.length != 0) {
            ReportDateRangeTask task = new ReportDateRangeTask(this, startDate, endDate, selectedCounters);
            new Thread(task).start();
        }
    }

    private void exportCountersByName(String[] accountIds, long[] counterIds, long startDate, long endDate) {
        // Both arrays must be non-null and non-empty before the writer thread starts.
        if (accountIds != null && accountIds.length != 0
                && counterIds != null && counterIds.length != 0) {
            XmlReportWriter writer = new XmlReportWriter(this, startDate, endDate,
                    accountIds, counterIds);
            new Thread(writer).start();
        }
    }

    /** create report XML file
     * @param key date key (year * 10000 + month * 100 + day)
     * @param prefs sender information
     * @param info counter identification
     * @return true if the file was written */
    boolean createReportFile(long key, CounterEditor prefs,
                                     Counter info) {
        boolean fail = false;
        // The day of the month, taken from the last two digits of key; it is used in startDocument
        // and in the file name.
        int day = (int) key % 100;
        Date fileDate = keyToCalendar(key, 0, 0, 0).getTime();
        String xmlData = "";
        // Counts this counter's reports for the single day key to key. If the count is 0, every
        // enabled channel is written empty; the cursor is closed in finally either way.
        int itemCount = MainActivity.counterStore.countReports(info.rowId,
                key, key, sortColumns, false);
        try {
            // make XML
            ReportXmlWriter writer = new ReportXmlWriter();
            // header and sender
            writer.startDocument(day);
            writer.writeDatetime(new Date(), prefs.enabled, fileDate);
            writer.writeSender(prefs.serial, prefs.inn);
            writer.writeArea("1", info.name, info.inn);
            // from now on single counter
            writer.startMeasuringPoint(info.code + info.serial, info.serial, info.location);
            for (int i = 0; i < 4; i++) {
                if (MainActivity.enabledFlags[i]) {
                    String channel = String.format("%02d", i + 1);
                    writer.startMeasuringChannel(channel, reportTypeLabels[i]);
                    // write counter values of channel
                    MainActivity.counterStore.resetReportCursor();
                    Report rptItem;
                    // itemCount only decides whether reading starts; the loop ends when nextReport
                    // returns null.
                    while (itemCount > 0) {
                        rptItem = MainActivity.counterStore.nextReport();
                        if (rptItem == null)
                            break;
                        writer.writePeriod(rptItem.startTime, rptItem.endTime,
                                rptItem.values[i], rptItem.status);
                    }
                    writer.endMeasuringChannel();
                }
            }
            writer.endMeasuringPoint();
            writer.endArea();
            xmlData = writer.finishDocument();
        }
        catch(IllegalArgumentException iae) {
            iae.printStackTrace();
            fail = true;
        }
        catch(IllegalStateException ise) {
            ise.printStackTrace();
            fail = true;
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            fail = true;
        }
        finally {
            MainActivity.counterStore.closeReportCursor();
        }
        if (fail) {
            MessageDialog msgError = new MessageDialog(getString(R.string.dlg_error_h),
                    getString(R.string.dlg_xml_create_error));
            msgError.show(getFragmentManager(), "xml_err");
            return false;
        }
        else {
            String filePath = reportsPath + info.serial;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
            // Example: inn "123" and day 7 give ".../Reports/<serial>/80020_123_<yyyyMMdd>_7.xml";
            // the day is not zero-padded.
            filePath = filePath + "/80020_" + prefs.inn + "_" + sdf.format(fileDate) + "_" + day + ".xml";

            // save to file
            File reportDir = new File(reportsPath + info.serial);
            if (!reportDir.exists()) reportDir.mkdirs();
            // try-with-resources closes the stream. A write error is logged, shown in a dialog,
            // and returns false.
            try (FileOutputStream ost = new FileOutputStream(filePath))
            {
                ost.write(xmlData.getBytes());
            }
            catch (IOException ie) {
                String s = "File " + filePath + " writing error: " + ie.getMessage();
                Log.w("ReportActivity", s);
                s = getString(R.string.dlg_xml_write_error);
                new MessageDialog(getString(R.string.dlg_error_h), s)
                        .show(getFragmentManager(), "xml_save_err");
                return false;
            }
        }

        return true;
    }

    /**
     * Writes account point (counter)
     * @param writer XML file writer
     * @param key specifies the date
     * @param info counter identification
     * @return true if successful
     */
    boolean writeReportContent(ReportXmlWriter writer, long key, Counter info) {
        // Builds one account point into a writer the caller owns, and neither finishes nor saves
        // the document. Channels are written as in createReportFile, and on failure the error
        // dialog is shown before false is returned.
        boolean fail = false;
        int itemCount = MainActivity.counterStore.countReports(info.rowId,
                key, key, sortColumns, false);
        try {
            // from now on single counter
            writer.startAccountPoint(info.code + info.serial, info.serial, info.location);
            for (int i = 0; i < 4; i++) {
                if (MainActivity.enabledFlags[i]) {
                    String channel = String.format("%02d", i + 1);
                    writer.startMeasuringChannel(channel, reportTypeLabels[i]);
                    // write counter values of channel
                    MainActivity.counterStore.resetReportCursor();
                    Report rptItem;
                    while (itemCount > 0) {
                        rptItem = MainActivity.counterStore.nextReport();
                        if (rptItem == null)
                            break;
                        writer.writePeriod(rptItem.startTime, rptItem.endTime,
                                rptItem.values[i], rptItem.status);
                    }
                    writer.endMeasuringChannel();
                }
            }
            // Reached only if no exception occurred; the point is then closed before the cursor is
            // released in finally.
            writer.endAccountPoint();
        }
        catch(IllegalArgumentException iae) {
            iae.printStackTrace();
            fail = true;
        }
        catch(IllegalStateException ise) {
            ise.printStackTrace();
            fail = true;
        }
        catch(IOException ioe) {
            ioe.printStackTrace();
            fail = true;
        }
        finally {
            MainActivity.counterStore.closeReportCursor();
        }
        if (fail) {
            MessageDialog msgError = new MessageDialog(getString(R.string.dlg_error_h),
                    getString(R.string.dlg_xml_create_error));
            msgError.show(getFragmentManager(), "xml_err");
        }

        return !fail;
    }

    final void sendFinishedMessage() {
        // Code 3 is posted with no data.
        Message msg = uiHandler.obtainMessage(3);
        msg.sendToTarget();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker for request 1 or 2 still sets hasSelection, while multiSelect and
        // deleteAllFlag stay false, so onResume closes the activity instead of asking again.
        if (resultCode != RESULT_OK) {
            switch (requestCode) {
                case 1:
                case 2:
                    hasSelection = true;
                    break;
            }
            return;
        }
        // Both extras are converted to date keys before the request code is examined.
        startDate = CounterStore.dateToKey(data.getStringExtra("date_start"));
        endDate = CounterStore.dateToKey(data.getStringExtra("date_end"));
        switch (requestCode) {
            case 1:
                multiSelect = true;
                hasSelection = true;
                break;
            case 2:
                deleteAllFlag = true;
                hasSelection = true;
                break;
            case 3:
                // GetDateActivity.counterId carries the counter id set in onMenuItemClick before
                // launch, and it is read back here.
                counterId = GetDateActivity.counterId;
                pendingExport = true;
                break;
            // Request 4 asks for confirmation at once, rather than waiting for onResume.
            case 4:
                counterId = GetDateActivity.counterId;
                confirmDelete(false, startDate, endDate);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (dialog != null) dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(MainActivity.portrait ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_report);
        // initialize GUI
        headerTitle = (TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.title_activity_report);
        backButton = (ImageButton) findViewById(R.id.b_title_back);
        backButton.setOnClickListener(new ReportBackClickListener(this));
        menuButton = (ImageButton) findViewById(R.id.b_title_menu);
        menuButton.setOnClickListener(new ReportMenuClickListener(this));
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        noReportsText = (TextView) findViewById(R.id.no_reports);
        reportList = (ListView) findViewById(R.id.report_list);

        // initialize variables
        pendingExport = false;
        deleteAllFlag = false;
        multiSelect = false;
        hasSelection = false;
        reportAction = -1;
        counterId = -1;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Sort is consumed without action. Export and delete return true even when reportCount is
        // 0 and nothing is launched.
        switch (item.getItemId()) {
            case R.id.action_sort:
                break;
            case R.id.action_export_reports:
                // экспортировать отчеты по одному счетчику
                if (reportCount > 0) {
                    // Only offered when reports are shown; the counter id travels through the
                    // static GetDateActivity.counterId.
                    GetDateActivity.counterId = counterId;
                    GetDateActivity.launch(this, R.string.create_reports, 3);
                }
                break;
            case R.id.action_delete_reports:
                // удалить отчеты по одному счетчику
                if (reportCount > 0) {
                    GetDateActivity.counterId = counterId;
                    GetDateActivity.launch(this, R.string.delete_reports, 4);
                }
                break;
            default:
                return false;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent info = getIntent();
        // Extras are read again on every resume; a missing extra keeps the earlier value.
        if (info.hasExtra("report_action"))
            reportAction = info.getIntExtra("report_action", -1);
        if (info.hasExtra("counter_id"))
            counterId = info.getLongExtra("counter_id", -1);

        // In actions 1 and 2 this count decides whether there is anything to pick a range for. The
        // cursor is closed right after counting.
        int itemCount = MainActivity.counterStore.countReports(0, 0, 0,
                "counter_id", false);
        MainActivity.counterStore.closeReportCursor();

        switch(reportAction)
        {
            case 0:
                // pendingExport comes from request 3 in onActivityResult and is cleared before
                // use, so the export runs once.
                if (pendingExport) {
                    pendingExport = false;
                    // Re-counts for this counter and the chosen range; a count of 0 shows a toast
                    // and closes the activity.
                    itemCount = MainActivity.counterStore.countReports(counterId,
                            startDate, endDate, "counter_id", false);
                    MainActivity.counterStore.closeReportCursor();
                    // убедиться, что отчеты за этот период существуют
                    // если есть, экспортировать
                    if (itemCount > 0) {
                        long[] counterKeys = new long[] {counterId};
                        exportCounters(counterKeys, startDate, endDate);
                        return;
                    } else {
                        // ERROR
                        String text = "Нет отчетов за указанный период";
                        Toast infoToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
                        infoToast.show();
                        onBackPressed();
                    }
                }
                else showCounterReports(counterId);
                break;
            case 1:
                // On the first resume nothing is selected, so a picker opens with request 1. Its
                // result sets hasSelection and multiSelect, and the next resume exports the
                // intent's "c_list" ids.
                if (hasSelection)
                {
                    if (multiSelect)
                    {
                        // get data from intent
                        long[] selectedCounters = info.getLongArrayExtra("c_list");
                        exportCounters(selectedCounters, startDate, endDate);
                    }
                    else
                    {
                        onBackPressed();
                    }
                }
                // нужно сначала выбрать счетчики
                else if (itemCount > 0)
                {
                    GetDateActivity.counterId = 0; // все счетчики
                    GetDateActivity.launch(this, R.string.export_all_reports, 1);
                }
                else {
                    // выйти из активити
                    onBackPressed();
                }
                break;
            case 2:
                // Same two-step flow as action 1, but request 2 sets deleteAllFlag and leads to a
                // confirmation for all counters.
                if (hasSelection)
                {
                    if (deleteAllFlag) {
                        confirmDelete(true, startDate, endDate);
                    }
                    else
                    {
                        onBackPressed();
                    }
                }
                // нужно сначала выбрать счетчики
                else if (itemCount > 0)
                {
                    GetDateActivity.counterId = 0; // все счетчики
                    GetDateActivity.launch(this, R.string.delete_all_reports, 2);
                }
                else {
                    // выйти из активити
                    onBackPressed();
                }
                break;
            case 5:
                // get data from intent
                startDate = info.getLongExtra("start", 0);
                endDate = info.getLongExtra("end", 0);
                long[] selectedCounters = info.getLongArrayExtra("c_list");
                exportCounters(selectedCounters, startDate, endDate);
                // Without the ids a later resume starts no second export.
                info.removeExtra("c_list");
                break;
            case 6:
                // get data from intent
                startDate = info.getLongExtra("start", 0);
                endDate = info.getLongExtra("end", 0);
                long[] counterIds = info.getLongArrayExtra("c_list");
                String[] accountIds = info.getStringArrayExtra("a_list");
                exportCountersByName(accountIds, counterIds, startDate, endDate);
                // Removing "c_list" makes exportCountersByName see null on a later resume and
                // start nothing.
                info.removeExtra("c_list");
                break;
            default:
                // Any other or missing action is logged and ends the activity.
                Log.e("ReportActivity", "Wrong REPORT_ACTION");
                finish();
                break;
        }
    }

}
