package com.galrelix.counters;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velraria.serial.io.transport.Transport;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReadActivity extends Activity {

    // Меню экрана
    private ImageButton backButton;
    private ImageButton menuButton;
    // Заголовок экрана
    TextView headerTitle;
    // Область вывода сообщений с прогрессом операции
    private ListView progressList;
    Button cancelButton, acceptButton;

    private final boolean verbose=false;

    private final int blockSize=16; // Размер одной записи в памяти прибора, байт
    private final int checkValue=15; // Параметр запроса чтения записи
    private final int initialValue=0;
    private final int maxAttempts=10;
    private final int readTimeout=2000;
    private boolean demoMode=false; // Демо-режим чтения данных
    // Порт IP-шлюза
    int tcpPort;
    // Источник данных в демо-режиме
    private DemoRecordReader demoSource;

    // Параметры подключения
    private int baudRate, dataBits, parity, stopBits;

    // Список строк (название - значение) для представления результата в SimpleAdapter
    List entries;
    private final String keyIndex="index", keyName="name", keyValue="value";
    // Адаптер списка прогресса
    SimpleAdapter adapter;
    // Рабочий поток чтения прибора
    Thread workerThread;
    private Transport connection;
    DeviceReader reader; // Объект доступа к прибору
    // Коды сообщений от потока чтения
    private final int  codeNone=0,codeStart=1,codeProgress=2,codeDone=3,codeError=4;
    // Коды состояния строк с сообщением о выполнении
    private final int typeNone=0,typeOk=1,typeWarn=2,typeError=3,typeInfo=4,typeRead=5,typeSkip=6,typeLast=7,typeCancel=8,typeLimit=9;
    // ID строк для вывода сообщений с уровнями прогресса
    private final int[] labelIds = {R.string.serial_number, R.string.refreshing, R.string.test_line,
            R.string.test_psw, R.string.check_serial, R.string.test_quantity, R.string.read_records};
    // ID строк для вывода суммарной статистики
    private final int[] summaryLabelIds={R.string.data_begins_at,R.string.data_ends_at,R.string.power_total};
    // Обработчик сообщений потока
    private final Handler handler = new ReadProgressHandler(this);
    // Результат чтения
    private Report record;
    long counterId;
    private long dateStart,dateEnd;
    int deviceSerial; // Серийный номер из БД
    private int counterSerial; // Серийный номер из прибора
    int memoryType; // Тип внутренней памяти
    private int memorySize; // Размер кольцевой памяти прибора, байт
    private int coefficient=1000; // Коэфициент импульсов для чтения мощности
    private int multiplier=1; // Дополнительный множитель коэффициента импульсов
    private int startAddress; // Адрес первой читаемой записи
    private int recordCount; // Количество записей для чтения
    private int intervalMinutes=30; // Текущий интервал архива мощности
    String ipAddress; // IP
    byte level; // Уровень пароля
    int password; // Пароль
    byte address; // Адрес устройства
    private int deviceAddress; // Адрес устройства при чтении ответа
    boolean useNetwork; // Признак работы в сети
    private int retryCount; // Количество попыток операции
    boolean resultReady; // Результат готов
    boolean multiCounter; // Работа из списка счетчиков
    long[] counterIds; // ИД счетчиков из списка
    boolean cancelled; // Признак того что поток отменен
    boolean coefficientEnabled; // Использовать коэфициент счетчика

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        cancelled=true;
        SystemClock.sleep(0);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Установить ориентацию в настройках
        setRequestedOrientation( MainActivity.portrait ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        setContentView(R.layout.activity_read);

        // Меню экрана
        headerTitle=(TextView) findViewById(R.id.header_title);
        headerTitle.setText(R.string.title_activity_read);
        backButton=(ImageButton)findViewById(R.id.b_title_back);
        backButton.setOnClickListener(clickListener);
        menuButton=(ImageButton)findViewById(R.id.b_title_menu);
        menuButton.setVisibility(View.INVISIBLE);

        // Адаптер для заполнения списка читаемыми данными
        entries = new ArrayList();
        adapter = new SimpleAdapter(this, entries,R.layout.item2lines, new String[]{keyName, keyValue},new int[]{R.id.name, R.id.value});
        progressList = (ListView) findViewById(R.id.read_progress_list);
        progressList.setAdapter(adapter);
        // Кнопки управления на экране
        cancelButton=(Button) findViewById(R.id.b_cancel);
        cancelButton.setOnClickListener(clickListener);
        acceptButton=(Button) findViewById(R.id.b_accept);
        acceptButton.setVisibility(View.GONE);
        acceptButton.setOnClickListener(new SaveClickListener(this));
        // Приемник отключения USB
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and unregistered in onDestroy, so the pair follows the activity's
        // lifetime.
        registerReceiver(usbDetachReceiver, filter);
    }

    // Приемник отключения USB-устройства
    BroadcastReceiver usbDetachReceiver=new UsbDetachReceiver(this);

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Отключить приемник
        unregisterReceiver(usbDetachReceiver);
    }

    // Обработчик кнопок возврата и отмены
    View.OnClickListener clickListener=new DeleteInactiveClickListener(this);

    @Override
    public void onPause() {
        super.onPause();
        // Closing the reader and setting cancelled stops the worker at its next cancelled check.
        if (reader != null)
            reader.close();
        // Пометить чтение прибора как отмененное
        cancelled = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Пока поток чтения работает, новый не запускаем
        if (workerThread != null && workerThread.isAlive())
            return;
        // Сбросить признаки прерванного процесса
        cancelled = false;
        resultReady = false;
        // Получить аргументы запуска
        Intent intent = getIntent();
        dateStart = intent.getLongExtra("date_start", -1);
        dateEnd = intent.getLongExtra("date_end", -1);
        // The presence of "c_list" alone selects list mode. Otherwise a counter_id <= 0 leaves
        // counterIds null and the activity closes.
        multiCounter = intent.hasExtra("c_list");
        if (multiCounter)
            counterIds = intent.getLongArrayExtra("c_list");
        else {
            counterId = intent.getLongExtra("counter_id", -1);
            counterIds = counterId > 0 ? new long[]{counterId} : null;
        }
        if (counterIds == null || counterIds.length == 0) {
            Log.e("ReadActivity", "Invalid CounterId/CounterIdList");
            finish();
            return;
        }
        // Прочитать общие настройки
        boolean settingsOk = false;
        CounterEditor sender = MainActivity.counterStore.loadSender();
        // Из данных пользователя прочитать скорость, биты данных, чётность и стоп-биты
        if (sender != null && sender.location != null) {
            // Expects text like "9600,8,N,1", which gives 9600 baud, 8 data bits, parity 0 and 1
            // stop bit. Only the first match is used.
            Matcher matcher = Pattern.compile("(\\d{3,6}),(\\d),(.),(\\d)").matcher(sender.location);
            if (matcher.find()) {
                try {
                    baudRate = CounterStore.parseIntSafe(matcher.group(1));
                    dataBits = CounterStore.parseIntSafe(matcher.group(2));
                    // Коды четности: N=0, O=1, E=2, M=3, S=4
                    switch (matcher.group(3).charAt(0)) {
                        case 'N':
                            parity = 0;
                            break;
                        case 'O':
                            parity = 1;
                            break;
                        case 'E':
                            parity = 2;
                            break;
                        case 'M':
                            parity = 3;
                            break;
                        case 'S':
                            parity = 4;
                            break;
                    }
                    stopBits = CounterStore.parseIntSafe(matcher.group(4));
                    settingsOk = true;
                } catch (Exception exc){ }
            }
        }
        // With no usable settings, 9600 8N1 is used.
        if (!settingsOk){
            baudRate = 9600;
            dataBits = 8;
            parity = 0;
            stopBits = 1;
        }
        // Подключить объект доступа к счетчику
        connection = MainActivity.findUsbCounter();
        reader = new DeviceReader(connection);
        // Общий список для потока чтения и задачи обработки результатов
        final ArrayList recordsToProcess = new ArrayList();
        // Запустить поток чтения
        workerThread = new Thread(new RecordLoader(this, recordsToProcess));
        workerThread.start();
        // При работе по списку счетчиков запустить задачу обработки результатов
        if (multiCounter)
            (new Thread(new ReadResultTask(this, recordsToProcess))).start();
    }

    /**
     * Чтение профиля мощности из прибора: проверка связи, пароля и серийного номера,
     * чтение записей за период и вывод итогов
     */
    final boolean runReadJob() {
        int status = -1;
        notifyRefresh();
        sendStep(codeStart, 0, "" + deviceSerial);
        FileLog.info("**** Version", MainActivity.appVersion + " ****");
        if (cancelled)
            return false;
        // Проверить доступность активной сети/USB
        sendStep(codeStart, 1, "");
        retryCount = 3;
        // Связь через IP-шлюз
        if (useNetwork) {
            // Комбинировать IP с портом 'ipAddress:tcpPort'
            sendStep(codeProgress, 1, ipAddress + ":" + tcpPort);
            // An IP that parseIpBytes rejects stops the job before any connection attempt.
            if (CounterStore.parseIpBytes(ipAddress) == null) {
                sendStep(codeStart, 2, "Ошибка в IP-адресе");
                return false;
            }
            // Использовать сетевой адрес устройства
            deviceAddress = 2000;
            // При работе через IP возможны сбои, повторяем операцию пять раз
            retryCount = 5;
        } else {
            // Проверить подключение переходника USB/Uart
            if (connection == null) {
                sendStatus(codeProgress, 1, R.string.error);
                return false;
            }
            sendStatus(codeProgress, 1, R.string.ok);
            // При работе через прямой COM-порт всегда 0
            deviceAddress = 0;
        }
        // Попробовать соединиться с прибором несколько раз
        sendStep(codeStart, 2, "");
        // Each step retries only while the call returns 1. If every attempt returns 1, status
        // stays 1 and the checks below treat it as a failure.
        for (int i = 0; i < retryCount; i++) {
            if (cancelled)
                return false;
            status = checkConnection();
            if (status != 1)
                break;
        }
        // Код=-3, если нет подключения к интернету
        if (status == -3) {
            sendStep(codeProgress, 2, "Нет подключения к интернету");
            return false;
        }
        if (status != 0) {
            // Вывести сообщение об ошибке если оно заполнено
            if (reader.errorText.isEmpty())
                sendStatus(codeProgress, 2, R.string.error);
            else
                sendStep(codeProgress, 2, reader.errorText);
            return false;
        }
        sendStatus(codeProgress, 2, R.string.ok);
        // Проверить пароль
        if (cancelled)
            return false;
        sendStep(codeStart, 3, "");
        for (int i = 0; i < retryCount; i++) {
            status = checkPassword();
            if (status != 1)
                break;
        }
        sendStatus(codeProgress, 3, status == 0 ? R.string.ok : R.string.error);
        if (status != 0)
            return false;
        // Подтвердить серийник прибора и получить из прибора коэфициент импульсов
        if (cancelled)
            return false;
        sendStep(codeStart, 4, "");
        for (int i = 0; i < retryCount; i++) {
            status = readSerial();
            if (status != 1)
                break;
        }
        sendStatus(codeProgress, 4, status == 0 ? R.string.ok : R.string.error);
        if (status != 0) {
            FileLog.warn("ReadActivity", "SN from counter = " + counterSerial);
            FileLog.warn("ReadActivity", "SN from db = " + deviceSerial);
            return false;
        }
        // Определить диапазон записей по датам
        if (cancelled)
            return false;
        sendStep(codeStart, 5, "");
        for (int i = 0; i < retryCount; i++) {
            status = prepareRecords(dateStart, dateEnd);
            if (status != 1)
                break;
        }
        // For this step a status of 1 that survives all retries is not negative. Because
        // recordCount was reset to 0, it ends up as "Нет записей".
        if (status < 0) {
            sendStatus(codeProgress, 5, R.string.error);
            return false;
        } else if (recordCount == 0) {
            sendStep(codeProgress, 5, "Нет записей");
            return false;
        } else
            sendStep(codeProgress, 5, "" + recordCount);

        // Удалить перезаписываемый диапазон
        MainActivity.counterStore.deleteReports(counterId, dateStart, dateEnd);

        // Вычитать все записи из отведенного диапазона
        sendStep(codeStart, 6, "" );
        String firstDateTime="", lastDateTime="";
        long[] total=new long[4];
        // Записи, не прочитанные за отведенные попытки
        List<Integer> failRecords = new ArrayList<>();
        int lastPos = 0;
        for (int ii = 0; ii < recordCount; ii++) {
            if (cancelled)
                return false;
            for (int i = 0; i < retryCount; i++) {
                status = readRecord(ii);
                if (status != 1)
                    break;
            }
            // Ошибка чтения записи
            if (status < 0) {
                sendStatus(codeProgress, 6, R.string.error);
                break;
            }
            // Status 2 (an empty record) and out-of-range records are neither saved nor retried,
            // but they still advance the progress counter.
            if (status == 0) {
                if (record == null) {
                    sendStatus(codeProgress, 6, R.string.error);
                    break;
                }
                // Запись в запрошенном диапазоне дат - сохранить
                if (record.status == 0) {
                    if (!MainActivity.counterStore.saveReport(record))
                        break;
                    String checkDate = CounterStore.formatDate(record.lastDate);
                    firstDateTime = firstDateTime.length() == 0 ? checkDate + " " + record.startTime : firstDateTime;
                    for (int i = 0; i < 4; i++)
                        total[i] += record.values[i];
                    lastDateTime = checkDate + " " + record.endTime;
                    lastPos = ii;
                }
            } else if (status == 1) {
                // Запись не прочитана, повторить позже
                failRecords.add(ii);
            }
            sendStep(codeProgress, 6, "" + (ii + 1) + " " + getString(R.string.from) + " " + recordCount);
        }
        // Повторять чтение непрочитанных записей, пока список не опустеет
        boolean hadFailures = failRecords.size() > 0;
        while (failRecords.size() > 0) {
            // Записи, прочитанные до повторного прохода
            int readDone = recordCount - failRecords.size();
            int ii = 0;
            // Позиция в списке записи, которую можно убрать
            int answerPos = -1;
            // Only one record is removed per pass: the first in list order that answered. The scan
            // then restarts from the head of the list. The outer loop ends only when the list is
            // empty or cancelled is set; a hard error empties the list.
            for( int pos : failRecords) {
                if (cancelled)
                    return false;
                for (int i = 0; i < retryCount; i++) {
                    status = readRecord(pos);
                    if (status != 1)
                        break;
                }
                if (status < 0) {
                    sendStatus(codeProgress, 6, R.string.error);
                    failRecords.clear();
                    break;
                }
                if (status == 0) {
                    if (record == null) {
                        sendStatus(codeProgress, 6, R.string.error);
                        break;
                    }
                    // Запись в запрошенном диапазоне дат - сохранить
                    if (record.status == 0) {
                        if (!MainActivity.counterStore.saveReport(record))
                            break;
                        if (firstDateTime.length() == 0)
                            firstDateTime = CounterStore.formatDate(record.lastDate) + " " + record.startTime;
                        for (int i = 0; i < 4; i++)
                            total[i] += record.values[i];
                        // Последняя дата обновляется только для более поздних записей
                        if( pos>lastPos ) {
                            lastDateTime = CounterStore.formatDate(record.lastDate) + " " + record.endTime;
                        }
                    }
                    answerPos = ii;
                } else if (status == 2) {
                    // Пустая запись больше не читается
                    answerPos = ii;
                }
                ii++;
                String progress = ii > 1 ? ii + " " + getString(R.string.from) + " " : "";
                sendStep(codeProgress, 6, "" + readDone + " " + getString(R.string.from) + " " + recordCount
                        + " + " + progress + failRecords.size());
                if (answerPos >= 0)
                    break;
            }
            if (answerPos >= 0) {
                // Убрать обработанную запись из списка
                failRecords.remove(answerPos);
            }
        }
        checkDataPresent();
        if (hadFailures)
            sendStep(codeProgress, 6, "" + recordCount + " " + getString(R.string.from) + " " + recordCount);
        firstDateTime = firstDateTime.length() == 0 ? lastDateTime : firstDateTime;

        // Получить суммарную мощность за период
        for (int i = 0; i < 4; i++)
            total[i] /= (60 / intervalMinutes);
        String lastDisplay = "";
        // Totals are in units of 1/10000. For example 12345 is shown as "1.2345".
        lastDisplay += String.format("A+=%d.%04d;", total[0] / 10000,total[0] % 10000);
        lastDisplay += String.format("A-=%d.%04d;", total[1] / 10000,total[1] % 10000);
        lastDisplay += String.format("R+=%d.%04d;", total[2] / 10000,total[2] % 10000);
        lastDisplay += String.format("R-=%d.%04d;", total[3] / 10000,total[3] % 10000);
        // На экран: дата/время старта, дата/время конца, сумма импульсов
        sendSummary(codeStart, 7, 0, firstDateTime);
        sendSummary(codeStart, 8, 1, lastDateTime);
        sendSummary(codeStart, 9, 2, lastDisplay);
        // Обработчик события получения данных
        if (recordCount > 0) {
            resultReady = true;
            // In list mode the stored reports are repacked only when refreshPeriod exceeds 30,
            // then activated. In single mode the handler opens the result screen.
            if (multiCounter) {
                if (MainActivity.refreshPeriod > 30)
                    MainActivity.counterStore.repackReports(counterId, MainActivity.refreshPeriod);
                MainActivity.counterStore.activateReports(counterId);
            } else
                // Открыть окно для показа результата чтения
                handler.obtainMessage(codeDone).sendToTarget();
        } else if ( !multiCounter )
            handler.obtainMessage(codeError).sendToTarget();
        return true;
    }

    /**
     * Two BCD digits become a value 0..99. For example 0x59 gives 59. Nibbles above 9 are not
     * checked.
     */
    private int bcdToInt(byte value) {
        // Перевести двухзначное число в BCD в целое
        int val = value & 0x0f;
        val += ((value >> 4) & 0x0f) * 10;
        return val;
    }

    /**
     * Decodes the record at ring position recordIndex. Returns 0 when decoded (record set), 1 when
     * the device gave no answer and the caller should retry, 2 for an empty record, -1 on a hard
     * error.
     */
    private int readRecord(int recordIndex) {
        // Адрес записи в кольцевой памяти
        int lastAddress = startAddress + recordIndex * blockSize;
        if (lastAddress >= memorySize)
            lastAddress -= memorySize;
        // Разослать на прибор адрес записи
        if (!reader.checkRecordAddress(lastAddress, (byte) checkValue) && !demoMode)
            return -1;
        // Прочесть на приборе запись
        byte[] buffer = reader.readMemory(deviceAddress, 2 + blockSize);
        if (buffer == null) {
            if (!demoMode)
                return 1;
            buffer = demoSource.readRecord(recordIndex);
            if (buffer == null)
                return -1;
        }
        // 3 байта - дата (день, месяц, год) в BCD
        long lastDate = decodeTimestamp(buffer, 4);
        // 2 байта - время (часы, минуты) в BCD
        int lastTime = decodeTime(buffer, 2);
        // This is the record's own interval in minutes. It is also the divisor in
        // decodeScaledValue, so a zero must be rejected before decoding the values.
        int timeDiff = buffer[7] & 0xff;
        // Если дата пустая или интервал не задан - пропустить запись
        if (lastDate == 0 || timeDiff == 0) {
            String errorMessage = String.format("Invalid/empty record at address 0x%04X", lastAddress);
            // Values 0, 0xffff, 0, 0xffff are only logged as a warning. Any other content with a
            // zero date or interval is logged as an error. Both cases return 2, so the caller
            // never retries them.
            if( readUInt16(buffer, 8)==0 && readUInt16(buffer, 10)==0xffff &&
                readUInt16(buffer, 12)==0 && readUInt16(buffer, 14)==0xffff ) {
                FileLog.warn("Warning", errorMessage);
            } else
                FileLog.error("Error", errorMessage);
            return 2;
        }
        // 8 байт импульсов A+, A-, R+, R-
        int[] result = new int[4];
        for (int i = 0; i < 4; i++) {
            result[i] = decodeScaledValue(timeDiff, buffer, 8 + i * 2);
        }
        // Время записи в формате ЧЧММ
        String endTime = String.format("%02d%02d", lastTime / 60, lastTime % 60);
        // The record moves to the previous day as minute 1440, so the interval below is computed
        // backwards from 24:00.
        if (lastTime == 0) {
            // Время 00:00 относится к 24:00 предыдущего дня
            Calendar calendar = toCalendar(lastDate, 0, 0, 0);
            calendar.add(Calendar.DATE, -1);
            lastDate = toDateKey(calendar);
            lastTime = 24 * 60;
        }
        // Время, отстоящее от времени записи на интервал
        int startValue = lastTime % timeDiff;
        startValue = lastTime - (startValue > 0 ? startValue : timeDiff);
        startValue = startValue < 0 ? 0 : startValue;
        String startTime = String.format("%02d%02d", startValue / 60, startValue % 60);
        // Запись вне запрошенного диапазона дат получает статус 1
        int status = (dateStart <= lastDate && lastDate <= dateEnd) ? 0 : 1;
        // Status 1 marks records outside dateStart..dateEnd, which runReadJob counts but does not
        // save.
        record = new Report(0L, counterId, lastDate, startTime, endTime, result, 0, status);
        return 0;
    }

    /**
     * Computes startAddress and recordCount for the range clockDate..clockUpTo (yyyymmdd keys).
     * Returns 0 even when nothing is to be read (recordCount 0), 1 to retry, -1 on error.
     * recordCount and startAddress are reset first so that early returns leave no stale range.
     */
    private int prepareRecords(long clockDate, long clockUpTo) {
        recordCount=0;
        startAddress=-1;
        if (!reader.hasRecords() && !demoMode)
            return -1;
        // Прочесть на приборе дату последней записи и адрес последней записи
        byte[] buffer = reader.readMemory(deviceAddress, 12);
        if (buffer == null) {
            if (!demoMode)
                return 1;
            demoSource=new DemoRecordReader();
            buffer=demoSource.readHeader();
        }
        // Период интегрирования профиля
        intervalMinutes = buffer[9] & 0xff;
        // Дата начала со временем 00:00:00 и дата конца со временем 23:59:59
        Calendar clockCalendar = toCalendar(clockDate, 0, 0, 0);
        Calendar endCalendar = toCalendar(clockUpTo, 23, 59, 59);
        // Дата/время последней записи в BCD
        Calendar lastCalendar = new GregorianCalendar(bcdToInt(buffer[8]) + 2000, bcdToInt(buffer[7]) - 1,
                bcdToInt(buffer[6]), bcdToInt(buffer[4]), bcdToInt(buffer[5]));
        long lastDate = toDateKey(lastCalendar);
        if (clockCalendar.compareTo(lastCalendar) > 0) {
            Log.w("ReadActivity", "Start date " + clockDate + " > last date " + lastDate);
            return 0;
        }
        // Даты в минутах
        long clockStart = clockCalendar.getTimeInMillis() / 1000 / 60;
        long clockEnd = endCalendar.getTimeInMillis() / 1000 / 60;
        long clockLast = lastCalendar.getTimeInMillis() / 1000 / 60;
        // Размер внутренней памяти выбирается по типу прибора
        switch (memoryType) {
            case 0:
                memorySize = 64 * 1024;
                break;
            case 1:
            case 2:
            case 3:
                memorySize = 128 * 1024;
                break;
        }
        // Период в минутах, помещающийся в памяти
        int timeDiv = memorySize * intervalMinutes / blockSize;
        // Контроль даты последней записи и конечной даты
        if (clockLast > clockEnd && (clockLast - clockEnd) > timeDiv) {
            Log.w("ReadActivity", "Last date " + lastDate + " < end date (" + clockUpTo + " + " + timeDiv + " minutes)");
            return 0;
        }
        // Адрес последней записи
        int firstAddress = ((buffer[1] & 0xff) << 8) + (buffer[2] & 0xff);
        firstAddress &= 0xffff;
        // Перевести адрес из номера записи в байты
        switch (memoryType) {
            case 1:
            case 2:
            case 3:
                firstAddress *= blockSize;
                break;
        }
        if (clockLast > clockEnd) {
            // Пропустить записи после конечной даты, сдвинув адрес по кольцу
            int startBlock = (int) (clockLast - clockEnd + intervalMinutes - 1) / intervalMinutes * blockSize;
            firstAddress = (startBlock > firstAddress ? firstAddress + memorySize : firstAddress) - startBlock + blockSize;
        } else
            clockEnd = clockLast;
        // Количество записей в диапазоне для прочтения
        int readCount = (int) (clockEnd - (clockDate <= 0 ? clockEnd - timeDiv : clockStart) + intervalMinutes - 1) / intervalMinutes;
        int readBytes = readCount * blockSize;
        // Адрес первой записи диапазона с учетом кольца
        startAddress = (readBytes > firstAddress ? memorySize + firstAddress : firstAddress) - readBytes + blockSize;
        recordCount = readCount;
        return 0;
    }

    private int readUInt16(byte[] buffer, int bufferPos)
    {
        return ((buffer[bufferPos] & 0xff) << 8) + (buffer[bufferPos+1] & 0xff);
    }

    /**
     * Builds a yyyymmdd key. Calendar.MONTH is zero-based, hence the + 1.
     */
    private long toDateKey(Calendar calendar) {
        return calendar.get(Calendar.YEAR)*10000 + (calendar.get(Calendar.MONTH)+1)*100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The bytes are read as year, month, day from offset + 2 down to offset, after a leading 20,
     * giving 20YYMMDD. An all-zero date gives 20000000, not 0.
     */
    private long decodeTimestamp(byte[] buffer, int offset) {
        long date = 20;
        for (int i = offset+2; i >= offset; i--)
            date = date * 100 + bcdToInt(buffer[i]);
        return date;
    }

    /**
     * Expects a yyyymmdd key and builds a calendar in the default time zone.
     */
    private Calendar toCalendar(long date, int hour, int minute, int second) {
        // Перевести дату вида yyyymmdd в календарь с заданным временем
        int day = (int) (date % 100);
        int month = (int) (date / 100 % 100);
        int year = (int) (date / 10000);
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month - 1, day, hour, minute, second);
        return calendar;
    }

    // Обновить экран прогресса
    private void notifyRefresh() {
        handler.obtainMessage(codeNone).sendToTarget();
    }

    // Перезаписать данные одного из уровней прогресса строковым ресурсом
    private void sendStatus(int code, int line, int labelId)
    {
        sendStep(code, line, getString(labelId));
    }

    // Перезаписать данные строки суммарной статистики
    private void sendSummary(int code, int line, int index, String value) {
        Message msg = handler.obtainMessage(code);
        Bundle bundle = new Bundle();
        // Номер линии
        bundle.putInt(keyIndex, line);
        // Наименование уровня
        bundle.putString(keyName, getString(summaryLabelIds[index]));
        // Выводимое значение
        bundle.putString(keyValue, value);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    // Перезаписать данные обновления одного из уровней прогресса
    private void sendStep(int code, int line, String value)
    {
        Message msg = handler.obtainMessage(code);
        Bundle bundle = new Bundle();
        // Номер линии
        bundle.putInt(keyIndex, line);
        // Наименование уровня
        bundle.putString(keyName, getString(labelIds[line]));
        // Выводимое значение
        bundle.putString(keyValue, value);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    // Открыть соединение с прибором: 0 - успех, 1 - повторить, -1/-2 - ошибка, -3 - нет сети
    private int checkConnection()
    {
        int status = -1;
        if (useNetwork) {
            if (!isNetworkAvailable(this, false))
                return -3;
            if( !reader.connectIp(baudRate, ipAddress, tcpPort) )
                return status;
        } else if ( !reader.connectSerial(baudRate, dataBits, parity, stopBits) && !demoMode)
            return status;
        if ( reader.checkAddress( address ) || demoMode) {
            byte[] buffer = reader.readMemory(deviceAddress, 4);
            if (buffer == null) {
                if (!demoMode)
                    return 1;
                buffer = new byte[] {0, 0, 0, 0};
            }
            // The second reply byte must be 0 for the address to count as accepted. Any other
            // value is -2 and ends the retries.
            if (buffer[1] == 0)
                status = 0;
            else {
                Log.e("ReadActivity", "Wrong address? ( " + address + " )");
                status = -2;
            }
        }
        return status;
    }

    private int checkPassword() {
        // Задать уровень доступа и пароль
        if (!reader.checkLevel(level, password) && !demoMode)
            return -1;
        byte[] buffer = reader.readMemory(deviceAddress, 4);
        if (buffer == null) {
            if (!demoMode)
                return 1;
            buffer = new byte[] {0, 0, 0, 0};
        }
        // As in checkConnection, byte [1] of the 4-byte reply is 0 on success.
        if (buffer[1] == 0)
            return 0;
        Log.e("ReadActivity", "Wrong level/password? ( " + level + ":" + password + " )");
        return -2;
    }

    private int decodeTime(byte[] buffer, int offset) {
        return bcdToInt(buffer[offset]) * 60 + bcdToInt(buffer[offset+1]);
    }

    /**
     * The value is little-endian (low byte first), unlike readUInt16. With value 500, timeDiff 30,
     * coefficient 1000 and no multiplier, 500 * 300000 / 30 / 1000 = 5000, rounded by the + 0.5.
     */
    private int decodeScaledValue(int timeDiff, byte[] buffer, int valuePos) {
        int value = ((buffer[valuePos + 1] & 0xff) << 8) + (buffer[valuePos] & 0xff);
        value &= 0xffff;
        // Значение 0xffff означает пустую ячейку
        if( value==0xffff )
            value=0;
        else {
            float result=value;
            result = coefficientEnabled ? result * multiplier : result;
            // Пересчитать импульсы за интервал с учетом коэффициента
            value = (int)((result * 300000 / timeDiff / coefficient + 0.5));
        }
        return value;
    }

    private int readSerial() {
        counterSerial = 0;
        if (!reader.hasSerialBlock() && !demoMode)
            return -1;
        byte[] buffer = reader.readMemory(deviceAddress, 19);
        if (buffer == null) {
            if (!demoMode)
                return 1;
            buffer = new byte[] {0,11,0,0,1,0,0,0,0,0,0,0,52,0,0,0,0,0,0};
        }
        // Номер варианта исполнения задает коэффициент импульсов
        int variant = (buffer[12] & 0xF);
        if (variant >= reader.coefficients.length) {
            Log.e("ReadActivity", "Invalid variant number: " + variant);
            return -2;
        }
        coefficient = reader.coefficients[variant];
        // The coefficient is a divisor in decodeScaledValue, so zero and negative values are
        // rejected here.
        if (coefficient <= 0) {
            Log.e("ReadActivity", "Invalid coefficient " + coefficient);
            return -2;
        }
        // Each of bytes 1..4 is taken as two decimal digits, so 12, 34, 56, 78 gives 12345678.
        // Bytes are not BCD here.
        for (int i = 1; i < 5; i++)
            counterSerial = counterSerial * 100 + (buffer[i] & 255);
        if (counterSerial <= 0)
            return -2;
        // Серийник прибора должен совпадать с заданным
        if (counterSerial != deviceSerial)
            return -2;
        if (coefficientEnabled) {
            if (!reader.hasCoefficient() && !demoMode)
                return -1;
            // Failing to read the coefficients returns -1 rather than 1, so this part is not
            // retried.
            buffer = reader.readMemory(deviceAddress, 7);
            if (buffer == null) {
                if (!demoMode)
                    return -1;
                buffer = new byte[] {0,0,1,0,2,0,0};
            }
            // Множитель из двух коэффициентов прибора (0 считается как 1)
            int n1 = readUInt16(buffer, 1);
            int n2 = readUInt16(buffer, 3);
            n1 = n1 == 0 ? 1 : n1;
            n2 = n2 == 0 ? 1 : n2;
            multiplier = n2 * n1;
        }
        return 0;
    }

    private int checkDataPresent() {
        if (!reader.hasHeader() && !demoMode)
            return -1;
        byte[] buffer = reader.readMemory(deviceAddress, 4);
        return buffer == null && !demoMode ? 1 : 0;
    }

    // Проверить наличие подключенной сети (без мобильных сетей, если задано)
    public static boolean isNetworkAvailable(Activity activity, boolean mobileOnly) {
        ConnectivityManager mConnectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (mConnectivityManager == null)
            return false;
        else {
            NetworkInfo[] networkInfos = mConnectivityManager.getAllNetworkInfo();
            if (networkInfos != null) {
                for (NetworkInfo networkInfo : networkInfos)
                    if (!mobileOnly || networkInfo.getType() != ConnectivityManager.TYPE_MOBILE)
                        if (networkInfo.getState() == NetworkInfo.State.CONNECTED)
                            return true;
                return false;
            }
        }
        return false;
    }
}
