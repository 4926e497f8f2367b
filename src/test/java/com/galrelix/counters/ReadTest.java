/*
 * Robolectric tests of meter reading through ReadActivity against a MeterServer on a local port.
 * The server is reached over IP at the counter's port, or over USB through the MeterCable shadow.
 * Each test starts the server with text options (clock, records, last, gap, password), adds one
 * counter, drives the read button and the date screen, and waits for ReadActivity's worker thread
 * to end. It then checks the rows in ReadActivity.entries or the reports saved in
 * MainActivity.counterStore. Further tests check DeviceReader's reply check on its own and the
 * multi-read path from SelectCountersActivity.
 */
package com.galrelix.counters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Parcelable;
import android.view.View;

import com.galrelix.standin.MeterServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;

/** Jobs 5 and 6: reading meters, and the rules the reading rests on. */
@RunWith(RobolectricTestRunner.class)
public class ReadTest {

    private MeterServer meter;

    @After
    public void stopMeter() throws Exception {
        if (meter != null)
            meter.stop();
    }

    /** The stand-in meter, its newest record ending today at 00:00 unless the options say. */
    private int startMeter(String... options) throws Exception {
        // The clock option comes first, as a date key followed by a time, for example 20240229 and
        // 0000. readOneCounterOverUsb passes its own clock after it and expects records that end
        // at 02:00.
        String[] all = new String[options.length + 1];
        all[0] = "clock=" + Ui.key(0) + "0000";
        System.arraycopy(options, 0, all, 1, options.length);
        meter = new MeterServer(all).start();
        return meter.getPort();
    }

    /** The main screen and the one counter, reached over IP at a stand-in meter with the options. */
    private long counterAtMeter(String... options) throws Exception {
        Ui.main();
        return Ui.addCounter("12345678", startMeter(options));
    }

    private static ReadActivity read(long counterId, int fromDays, int toDays) {
        return reading(counterId, fromDays, toDays).get();
    }

    /** InfoActivity > Read > dates > ReadActivity, until the reading ends; then the user looks away. */
    private static ActivityController<ReadActivity> reading(long counterId, int fromDays, int toDays) {
        // Opens the counter's form by id; the read button then asks for dates, which
        // Ui.returnDates supplies as the date screen's result.
        ActivityController<InfoActivity> info = Ui.start(InfoActivity.class,
                new Intent().putExtra("counter_id", counterId));
        info.get().readButton.performClick();
        Ui.returnDates(info, Ui.day(fromDays), Ui.day(toDays));
        ActivityController<ReadActivity> read = Ui.next(info.get(), ReadActivity.class);
        // Polls until the read thread ends, so every row holds its final value.
        Ui.waitFor(() -> !read.get().workerThread.isAlive());
        read.pause();
        return read;
    }

    private static String row(ReadActivity read, int index) {
        // Each entry is a row map whose "value" key holds the text shown.
        return (String) ((Map<?, ?>) read.entries.get(index)).get("value");
    }

    private static int activeReports(long id) {
        // Counts the counter's reports from three days ago through today. Read records reach this
        // count only after accept, so it is 0 right after a read and 24 after accepting one day.
        int count = MainActivity.counterStore.countReports(id, Ui.key(-3), Ui.key(0), "lastDate", false);
        MainActivity.counterStore.closeReportCursor();
        return count;
    }

    @Test
    public void readOneCounterOverIpAndAccept() throws Exception {
        // With records=96 and the clock at today 00:00, reading yesterday yields 48 records.
        // Accept stores them as 24 hourly reports.
        long id = counterAtMeter("records=96");
        ReadActivity read = read(id, -1, -1);
        // Rows: 0 serial number, 1 link address, 2 link, 3 password check, 5 record count, 6
        // records read of those expected, 9 day totals.
        assertEquals("12345678", row(read, 0));
        assertEquals("127.0.0.1:" + meter.getPort(), row(read, 1));
        assertEquals("ОК", row(read, 2));
        assertEquals("ОК", row(read, 3));
        assertEquals("ОК", row(read, 4));
        assertEquals("48", row(read, 5));
        assertEquals("48 из 48", row(read, 6));
        assertEquals(Ui.day(-1) + " 0000", row(read, 7));
        assertEquals(Ui.day(-1) + " 0000", row(read, 8));
        // 24 hours of 1000 and 500 appear in the totals as 2.4000 and 1.2000.
        assertEquals("A+=2.4000;A-=0.0000;R+=1.2000;R-=0.0000;", row(read, 9));
        assertEquals(View.VISIBLE, read.acceptButton.getVisibility());
        assertEquals(0, activeReports(id));

        read.acceptButton.performClick();
        // After the accept_result dialog is confirmed, yesterday's reports are in the store.
        Ui.press(Ui.dialog(read, "accept_result"), R.id.b_ok);
        assertEquals(24, activeReports(id));
        // Sorted by date and start time, so the first report runs from 00:00 to 01:00.
        MainActivity.counterStore.countReports(id, 0, 0, "lastDate,s_time", false);
        Report first = MainActivity.counterStore.nextReport();
        MainActivity.counterStore.closeReportCursor();
        assertEquals("0000", first.startTime);
        assertEquals("0100", first.endTime);
        assertArrayEquals(new int[] {1000, 0, 500, 0}, first.values);
    }

    @Test
    public void acceptWhileReadingAgainSavesNothing() throws Exception {
        long id = counterAtMeter("records=96");
        ActivityController<ReadActivity> reading = reading(id, -1, -1);
        ReadActivity read = reading.get();
        // With the server stopped, resuming the screen puts it back into reading. Accept pressed
        // during that read closes the screen, shows no accept_result dialog and stores nothing.
        meter.stop();
        reading.resume();
        read.acceptButton.performClick();
        Ui.idle();
        assertTrue(read.isFinishing());
        assertNull(read.getFragmentManager().findFragmentByTag("accept_result"));
        // The test waits for the read thread to end before destroying the screen, so the store is
        // checked only after the thread has finished.
        Ui.waitFor(() -> !read.workerThread.isAlive());
        reading.pause().stop().destroy();
        assertEquals(0, activeReports(id));
    }

    @Test
    public void cancelDropsTheReadReports() throws Exception {
        long id = counterAtMeter("records=96");
        ReadActivity read = read(id, -1, -1);
        read.cancelButton.performClick();
        // After cancel, confirming del_inactive leaves no report in the store.
        Ui.press(Ui.dialog(read, "del_inactive"), R.id.b_ok);
        MainActivity.counterStore.countReports(0, 0, 0, "lastDate", false);
        assertNull(MainActivity.counterStore.nextReport());
        MainActivity.counterStore.closeReportCursor();
    }

    @Test
    public void readingErrorsShowTheErrorRow() throws Exception {
        // With password=222222 the server refuses the counter's password, so the link row passes
        // and the password row fails.
        long id = counterAtMeter("password=222222");
        ReadActivity read = read(id, -1, -1);
        assertEquals("ОК", row(read, 2));
        assertEquals("Ошибка", row(read, 3));

        // With no server listening, the link row fails.
        meter.stop();
        assertEquals("Ошибка", row(read(id, -1, -1), 2));

        // Every network is marked disconnected, after which the link row shows the no-internet
        // text.
        for (NetworkInfo network : ((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo())
            shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        assertEquals("Нет подключения к интернету", row(read(id, -1, -1), 2));

        // This rewrite of the stored counter makes the link address row fail.
        MainActivity.counterStore.saveCounter(id, null, null, null, null, -1, -1, -1, -1, -1, null, 0, null, -1);
        assertEquals("Ошибка", row(read(id, -1, -1), 1));
        // None of the failed reads stored a report.
        assertEquals(0, activeReports(id));
    }

    @Test
    public void ringMemoryWrapsAround() throws Exception {
        // Gives the same records as readOneCounterOverIpAndAccept but with last=10 set on the
        // server. The rows must still match that test, so this option does not change what is
        // read.
        long id = counterAtMeter("records=96", "last=10");
        ReadActivity read = read(id, -1, -1);
        assertEquals("48 из 48", row(read, 6));
        assertEquals(Ui.day(-1) + " 0000", row(read, 7));
        assertEquals("A+=2.4000;A-=0.0000;R+=1.2000;R-=0.0000;", row(read, 9));
    }

    @Test
    public void recordsOutsideTheRangeAreNotSaved() throws Exception {
        // With gap=4 the rows still report 48 of 48, but accept saves only 22 of the 24 hourly
        // reports, and each of them is dated yesterday.
        long id = counterAtMeter("records=96", "gap=4");
        ReadActivity read = read(id, -1, -1);
        assertEquals("48 из 48", row(read, 6));
        read.acceptButton.performClick();
        Ui.idle();
        MainActivity.counterStore.countReports(id, 0, 0, "lastDate,s_time", false);
        int saved = 0;
        // Counts each saved report while checking its date.
        for (Report report; (report = MainActivity.counterStore.nextReport()) != null; saved++)
            assertEquals(Ui.key(-1), report.lastDate);
        MainActivity.counterStore.closeReportCursor();
        assertEquals(22, saved);
    }

    @Test
    public void replyFramesNeedTheirCrc() {
        assertEquals(0x4b37, DeviceReader.crc16("123456789".getBytes(), 9));
        // A reader with no Transport can still call readMemory, which only reads receivedChunks.
        // The chunks added beforehand play the part of arrived bytes.
        DeviceReader reader = new DeviceReader(null);
        // Two chunks are joined into one four-byte reply whose last two bytes are its CRC, low
        // byte first.
        reader.receivedChunks.add(new byte[] {1, 0});
        reader.receivedChunks.add(new byte[] {0, 0x20});
        assertArrayEquals(new byte[] {1, 0, 0, 0x20}, reader.readMemory(0, 4));
        reader.receivedChunks.clear();
        // One changed CRC byte makes readMemory return null. Both calls return as soon as four
        // bytes are in, without waiting for the 2000 ms deadline.
        reader.receivedChunks.add(new byte[] {1, 0, 0, 0x21});
        assertNull(reader.readMemory(0, 4));
    }

    /** Carries the USB adapter's bytes to the stand-in meter and back, as a cable would. */
    @Implements(UsbManager.class)
    public static class MeterCable extends ShadowUsbManager {
        /**
         * The server port the cable connects to; it must be set before the app opens the USB
         * device.
         */
        static int port;

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            // Each opened connection gets its own daemon thread, so a test can end while that
            // thread is still looping.
            UsbDeviceConnection connection = super.openDevice(device);
            Thread cable = new Thread(() -> carry(shadowOf(connection)));
            cable.setDaemon(true);
            cable.start();
            return connection;
        }

        /**
         * Moves bytes both ways over one loopback socket until the socket or a stream fails, and
         * then ends quietly. The available() checks keep either side from blocking the other, and
         * with nothing waiting it sleeps 5 ms.
         */
        private static void carry(ShadowUsbDeviceConnection usb) {
            byte[] buffer = new byte[256];
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                InputStream fromApp = usb.getOutgoingDataStream();
                InputStream fromMeter = socket.getInputStream();
                while (true) {
                    // App bytes are checked first, so a waiting request is forwarded before any
                    // reply is carried back.
                    if (fromApp.available() > 0)
                        socket.getOutputStream().write(buffer, 0, fromApp.read(buffer));
                    else if (fromMeter.available() > 0)
                        usb.writeIncomingData(Arrays.copyOf(buffer, fromMeter.read(buffer)));
                    else
                        Thread.sleep(5);
                }
            } catch (Exception portClosed) {
            }
        }
    }

    /** A CDC serial adapter: a data interface with one bulk endpoint each way. */
    private static UsbDevice adapter() {
        // A CDC data interface with bulk endpoints 0x81 and 0x01; the top bit of an endpoint
        // address marks IN, toward the host.
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "serial", 0, 50);
        configuration.setInterfaces(new Parcelable[] {data});
        // The constructor is called through ReflectionHelpers with its full parameter list; the
        // serial reader answers "1".
        return ReflectionHelpers.callConstructor(UsbDevice.class,
                ClassParameter.from(String.class, "/dev/bus/usb/001/002"),
                ClassParameter.from(int.class, 0x0483), ClassParameter.from(int.class, 0x5740),
                ClassParameter.from(int.class, 2), ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                ClassParameter.from(String.class, "maker"), ClassParameter.from(String.class, "adapter"),
                ClassParameter.from(String.class, "1.0"),
                ClassParameter.from(UsbConfiguration[].class, new UsbConfiguration[] {configuration}),
                ClassParameter.from(IUsbSerialReader.class, new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                }),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false));
    }

    @Test
    @Config(shadows = MeterCable.class)
    public void readOneCounterOverUsb() throws Exception {
        // Clock at today 02:00, so reading today gives 4 records ending at 02:00, totalling 0.2000
        // and 0.1000.
        MeterCable.port = startMeter("records=96", "clock=" + Ui.key(0) + "0200");
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        ((ShadowUsbManager) Shadow.extract(usb)).addOrUpdateUsbDevice(adapter(), true);
        Ui.main();
        // Port 0 here, unlike the IP tests; row 1 then shows the USB link as ОК.
        long id = Ui.addCounter("12345678", 0);
        ReadActivity read = read(id, 0, 0);
        assertEquals("ОК", row(read, 1));
        assertEquals("4 из 4", row(read, 6));
        assertEquals(Ui.day(0) + " 0200", row(read, 8));
        assertEquals("A+=0.2000;A-=0.0000;R+=0.1000;R-=0.0000;", row(read, 9));
    }

    @Test
    public void multiReadReadsTheSelectedCounters() throws Exception {
        ActivityController<MainActivity> main = Ui.main();
        long id = Ui.addCounter("12345678", startMeter("records=96"));
        main.get().onMenuItemClick(new RoboMenuItem(R.id.action_multi_read));
        ActivityController<SelectCountersActivity> select = Ui.next(main.get(), SelectCountersActivity.class);
        // waitFor is needed because the adapter is null until the selection list has loaded.
        Ui.waitFor(() -> select.get().adapter != null);
        // b_export asks for dates. Once they return, SelectCountersActivity starts ReadActivity
        // for a result, and the test starts that activity itself from the captured intent.
        select.get().findViewById(R.id.b_export).performClick();
        Ui.returnDates(select, Ui.day(-1), Ui.day(-1));
        ShadowActivity.IntentForResult started = shadowOf(select.get()).getNextStartedActivityForResult();
        ActivityController<ReadActivity> reading = Ui.start(ReadActivity.class, started.intent);
        ReadActivity read = reading.get();
        // The multi-read finishes by itself once every selected counter has been read.
        Ui.waitFor(read::isFinishing);
        reading.pause();
        assertEquals("Чтение (1/1)", read.headerTitle.getText().toString());
        assertEquals(24, activeReports(id));

        select.pause();
        // ReadActivity's result is handed back to the selection screen, which then reports how
        // many counters were processed.
        shadowOf(select.get()).receiveResult(started.intent, shadowOf(read).getResultCode(), shadowOf(read).getResultIntent());
        select.resume();
        assertEquals("Обработано счетчиков: 1", ((MessageDialog) Ui.dialog(select.get(), "read_done")).message);
    }
}
