package com.galrelix.counters;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Creates one report file per counter and day from startDate to endDate, with a progress
 * dialog.
 */
class ReportDateRangeTask implements Runnable
{
  final ReportActivity activity;
  final long startDate;
  final long endDate;
  final long counterIds[];
  
  private int processedDays;
  private int totalDays;
  private CounterEditor sender;
  
  ReportDateRangeTask(ReportActivity a, long s, long e, long ids[])
  {
    activity = a;
    startDate = s;
    endDate = e;
    counterIds = ids;
  }
  
  /**
   * Returns the files created for one counter, or -1 when the dialog is cancelled or the activity
   * is finishing.
   */
  private int createReportsForCounter(long id)
  {
    Counter c = MainActivity.counterStore.findCounter(id, null, null, null, null);
    
    int result = 0;
    GregorianCalendar day = activity.keyToCalendar(startDate, 0, 0, 0);
    while (true)
    {
      long ldate = activity.dateToKey(day);
      // Keys are compared with endDate, so the end day is included.
      if (ldate > endDate) break;
      
      if (activity.dialog.getResult() == DialogResult.CANCEL) return -1;
      if (activity.isFinishing()) return -1;
      
      // processedDays runs across all counters, so the percentage covers the whole job.
      processedDays++;
      // Send update message to progress bar dialog
      String s = String.format("Ждите...\nГотово %.2f %%", 100.0f * processedDays / totalDays);
      activity.sendMessageText(s);
      
      if (activity.createReportFile(ldate, sender, c))
      {
        result++;
      }
      day.add(Calendar.DAY_OF_MONTH, 1);
    }
    
    return result;
  }
  
  @Override
  public void run()
  {
    activity.dialog = new MessageDialog(activity.getString(R.string.create_reports), "Ждите...", true, false);
    activity.sendRefreshMessage();

    // Считаем границы поиска
    GregorianCalendar day = activity.keyToCalendar(startDate, 0, 0, 0);
    GregorianCalendar end = activity.keyToCalendar(endDate, 0, 0, 0);
    // Days from start to end, both included. Times the counters, 10 days apart and 3 counters
    // give 33.
    totalDays = (int)((end.getTimeInMillis() - day.getTimeInMillis()) / 1000 / 60 / 60 / 24) + 1;

    // Умножаем на количество счётчиков, чтобы отразить количество файлов для обработки
    totalDays *= counterIds.length;
    processedDays = 0;

    sender = MainActivity.counterStore.loadSender();
    int createdFiles = 0;
    int count;
    for (long id : counterIds)
    {
      count = createReportsForCounter(id);
      // -1 skips the remaining counters. Files already made stay counted.
      if (count < 0) break;
      createdFiles += count;
    }

    // Закрываем диалог ожидания
    activity.sendFinishedMessage();
    // No summary dialog while the activity is closing.
    if (activity.isFinishing()) return;

    String s = "Подготовлено " + createdFiles + " файлов отчетов.";
    activity.dialog = new MessageDialog(activity.getString(R.string.create_reports), s);
    activity.dialog.setCallback(new ReportDoneCallback(this));
    activity.sendRefreshMessage();
  }
}
