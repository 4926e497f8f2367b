/*
 * Builds one XML report file per account and day in the date range behind a progress dialog. For
 * each day and account it looks up the account's counters and writes a header with sender and area
 * data. It then writes a block for each of those counters that is also in counterIds and saves the
 * document in a per-account directory. Cancelling the dialog or finishing the activity stops the
 * run. Otherwise a final message gives the file count, and closing it goes Back through
 * XmlReportDoneCallback.
 */
package com.galrelix.counters;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

class XmlReportWriter implements Runnable
{
  final ReportActivity activity;
  final long startDate;
  final long endDate;
  final String accountIds[];
  final long counterIds[];
  
  XmlReportWriter(ReportActivity a, long s, long e, String ids[], long idc[])
  {
    activity = a;
    startDate = s;
    endDate = e;
    accountIds = ids;
    counterIds = idc;
  }
  
  @Override
  public void run()
  {
    // The wait dialog is stored on the activity so the loop below can poll its result for
    // cancellation.
    activity.dialog = new MessageDialog(activity.getString(R.string.create_reports), "Ждите...", true, false);
    activity.sendRefreshMessage();
    
    CounterEditor sender = MainActivity.counterStore.loadSender();
    GregorianCalendar day = activity.keyToCalendar(startDate, 0, 0, 0);
    GregorianCalendar start = activity.keyToCalendar(startDate, 0, 0, 0);
    GregorianCalendar end = activity.keyToCalendar(endDate, 0, 0, 0);
    
    int processed = 0;
    int totalFiles = 0;
    // Progress denominator: days, both ends included, times accounts times counters. 5 days, 2
    // accounts and 3 counters give 30.
    int totalItems = ((int)((end.getTimeInMillis() - start.getTimeInMillis()) / 1000 / 60 / 60 / 24) + 1) *
                     accountIds.length * counterIds.length;
    while (true)
    {
      long ldate = activity.dateToKey(day);
      // The end day is included because the key is compared with endDate.
      if (ldate > endDate) break;
      
      for (String accountId : accountIds)
      {
        ReportXmlWriter writer = null;
        try
        {
          // A fresh writer is made per account and day. startDocument gets (int)ldate % 100, e.g.
          // a key ending in 17 gives 17.
          writer = new ReportXmlWriter();
          
          // Получаем коды счётчиков, используемых текущим абонентом
          long lcodes[] = MainActivity.counterStore.counterIdsByCode(accountId, startDate, endDate);
          
          // Пишем шапку заголовка документа
          writer.startDocument((int)ldate % 100);
          writer.writeDatetime(new Date(), sender.enabled, day.getTime());
          writer.writeSender(sender.serial, sender.inn);
          
          // Ищем первый из подходящих УИТ для записи его параметров
          String inn = "";
          String name = "";
          // Keeps the first non-empty name and replaces inn until one of at least ten characters
          // is found; once both hold, the scan stops.
          for (long n : lcodes)
          {
            Counter c = MainActivity.counterStore.findCounter(n, null, null, null, null);
            // Выясняем ИНН и код УИТ
            if (inn.length() < 10) inn = c.inn;
            if (name.length() == 0) name = c.name;
            if (inn.length() >= 10 && name.length() > 0) break;
          }
          // Fallbacks for when no counter supplies a value, so the area always gets a non-empty
          // inn and name.
          if (inn.length() == 0) inn = "0000000000";
          if (name.length() == 0) name = "0";
          writer.writeArea("1", name, inn);
          
          // По списку "контрольных" счётчиков составляем текст отчёта
          for (long n : lcodes)
          {
            // On cancel or finish this returns at once, without saving this file or showing the
            // count message.
            if (activity.dialog.getResult() == DialogResult.CANCEL ||
                activity.isFinishing()) return;
            
            // Only counters in both the account's list and counterIds get a block.
            boolean found = false;
            for (long m : counterIds)
            {
              if (m == n)
              {
                found = true;
                break;
              }
            }
            if (!found) continue;
            
            // Send update message to progress bar dialog
            String str = String.format("Ждите...\nГотово %.2f %%", 100.0f * processed / totalItems);
            // The percent uses the count before this counter, e.g. 3 done of 30 shows 10.00 %.
            activity.sendMessageText(str);
            
            // Вытаскиваем информацию по конкретному счётчику из базы
            Counter c = MainActivity.counterStore.findCounter(n, null, null, null, null);
            // Пишем данные счётчика в XML отчёта
            if (!activity.writeReportContent(writer, ldate, c)) break;
            ++processed;
          }
          
          // Reached both after all counters and after a failed writeReportContent, so the file is
          // still closed and saved.
          writer.endArea();
          String s = writer.finishDocument();
          
          // Файл помещается в каталог d + учётный номер, имя файла: 80020_номер_дата.xml
          String dirname = ReportActivity.reportsPath + "d" + accountId;
          // The name joins the account and the day as yyyyMMdd, so each account and day gets its
          // own file, and a rerun overwrites it.
          String filename = dirname + "/80020_" + accountId + "_" + 
                            new SimpleDateFormat("yyyyMMdd").format(day.getTime()) + ".xml";
          File dir = new File(dirname);
          // mkdirs also creates any missing parent directories of the account directory.
          if (!dir.exists())
          {
            dir.mkdirs();
          }
          
          // try-with-resources closes the stream; totalFiles counts only files whose write
          // finished without an exception.
          try (FileOutputStream stream = new FileOutputStream(filename))
          {
            stream.write(s.getBytes());
            ++totalFiles;
          }
          catch (IOException exc)
          {
            // A failed write is logged and reported in a dialog, and the loop goes on with the
            // next account.
            Log.w("ReportActivity", "File " + filename + " writing error: " + exc.getMessage());
            
            MessageDialog d = new MessageDialog(activity.getString(R.string.dlg_error_h),
                                                activity.getString(R.string.dlg_xml_write_error));
            d.show(activity.getFragmentManager(), "xml_save_err");
          }
        }
        catch (IllegalArgumentException e)
        {
          // Errors while building the document drop this account's file for the day, and the loop
          // continues.
          e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
      
      day.add(Calendar.DAY_OF_MONTH, 1);
    }
    
    // Closes the wait dialog, then stops if the activity is finishing before the file count is
    // shown.
    activity.sendFinishedMessage();
    if (activity.isFinishing()) return;
    
    String s = "Подготовлено " + totalFiles + " файлов отчетов.";
    activity.dialog = new MessageDialog(activity.getString(R.string.create_reports), s);
    activity.dialog.setCallback(new XmlReportDoneCallback(this));
    activity.sendRefreshMessage();
  }
  
}
