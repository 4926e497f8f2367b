/*
 * Stand-in meter: a plain stand-in for an electricity meter (type 0, 64 KiB of profile memory)
 * behind an IP gateway. It answers the requests of the meter protocol over TCP on a loopback
 * port, from its own state: address, level-1 password, serial, pulse constant variant,
 * transformer ratios and a ring of 30-minute profile records ending at its clock.
 *
 * Start: java -cp target/classes com.galrelix.standin.MeterServer port=5000 serial=12345678
 * Options (key=value): port (0 picks a free one), address, password, serial, variant, ku, ki,
 * clock (yyyyMMddHHmm, the end of the newest record; default now), records (how many records
 * are filled), pulses (A+ pulses a record; R+ gets half, A- 0, R- is left empty), last (slot of
 * the newest record; the ring wraps below slot 0), gap (intervals missing, as after a power cut,
 * before the newest 12 records).
 */
package com.galrelix.standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MeterServer implements Runnable {

    private static final int slotSize = 16;
    private static final int interval = 30;
    private final Map<String, String> options = new HashMap<>();
    private final byte[] memory = new byte[64 * 1024];
    private final List<Socket> clients = new ArrayList<>();
    private final ServerSocket server;
    private final int address;
    private final int password;
    private final Calendar clock = Calendar.getInstance();
    private final int lastSlot;

    public MeterServer(String... args) throws IOException, ParseException {
        for (String arg : args)
            options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
        address = option("address", 1);
        password = option("password", 111111);
        lastSlot = option("last", 100);
        if (options.containsKey("clock"))
            clock.setTime(new SimpleDateFormat("yyyyMMddHHmm").parse(options.get("clock")));
        clock.set(Calendar.MINUTE, clock.get(Calendar.MINUTE) / interval * interval);
        int pulses = option("pulses", 500);
        Calendar end = (Calendar) clock.clone();
        for (int k = 0; k < option("records", 96); k++) {
            int at = Math.floorMod(lastSlot - k, memory.length / slotSize) * slotSize;
            byte[] record = {0, bcd(end.get(Calendar.HOUR_OF_DAY)), bcd(end.get(Calendar.MINUTE)),
                    bcd(end.get(Calendar.DAY_OF_MONTH)), bcd(end.get(Calendar.MONTH) + 1),
                    bcd(end.get(Calendar.YEAR) - 2000), (byte) interval,
                    (byte) pulses, (byte) (pulses >> 8), 0, 0,
                    (byte) (pulses / 2), (byte) (pulses / 2 >> 8), (byte) 0xff, (byte) 0xff};
            System.arraycopy(record, 0, memory, at, record.length);
            end.add(Calendar.MINUTE, -interval * (k == 11 ? 1 + option("gap", 0) : 1));
        }
        server = new ServerSocket(option("port", 0), 5, InetAddress.getLoopbackAddress());
    }

    public static void main(String[] args) throws Exception {
        MeterServer meter = new MeterServer(args);
        System.out.println("Stand-in meter on 127.0.0.1:" + meter.getPort());
        meter.run();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Serves in a thread of its own until stop. */
    public MeterServer start() {
        new Thread(this).start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket client : clients)
                client.close();
        }
    }

    @Override
    public void run() {
        try {
            while (true) {
                Socket client = server.accept();
                synchronized (clients) {
                    clients.add(client);
                }
                new Thread(() -> serve(client)).start();
            }
        } catch (IOException stopped) {
        }
    }

    private int option(String name, int value) {
        return options.containsKey(name) ? Integer.parseInt(options.get(name)) : value;
    }

    private static byte bcd(int value) {
        return (byte) (value / 10 << 4 | value % 10);
    }

    private static int crc(byte[] data, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++)
                crc = (crc >>> 1) ^ ((crc & 1) * 0xa001);
        }
        return crc;
    }

    /** Request lengths by code, CRC included; 0 for codes the meter does not know. */
    private static int requestLength(int code) {
        switch (code) {
            case 0x00: case 0x02: return 4;
            case 0x08: return 5;
            case 0x06: return 8;
            case 0x01: return 11;
            default: return 0;
        }
    }

    private void serve(Socket client) {
        byte[] buffer = new byte[256];
        int size = 0;
        boolean channelOpen = false;
        try (InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            int n;
            while ((n = in.read(buffer, size, buffer.length - size)) > 0) {
                size += n;
                int length;
                while (size >= 2 && size >= (length = requestLength(buffer[1] & 0xff)) && length > 0) {
                    byte[] frame = Arrays.copyOf(buffer, length);
                    System.arraycopy(buffer, length, buffer, 0, size -= length);
                    int sum = crc(frame, length - 2);
                    // A wrong CRC or another address gets no answer.
                    if ((frame[0] & 0xff) != address || (frame[length - 2] & 0xff) != (sum & 0xff)
                            || (frame[length - 1] & 0xff) != sum >> 8)
                        continue;
                    if (frame[1] == 0x01)
                        channelOpen = frame[2] == 1 && digits(frame) == password;
                    else if (frame[1] == 0x02)
                        channelOpen = false;
                    byte[] data = frame[1] == 0x01 ? new byte[] {(byte) (channelOpen ? 0 : 5)} : answer(frame, channelOpen);
                    byte[] reply = new byte[data.length + 3];
                    reply[0] = (byte) address;
                    System.arraycopy(data, 0, reply, 1, data.length);
                    sum = crc(reply, data.length + 1);
                    reply[data.length + 1] = (byte) sum;
                    reply[data.length + 2] = (byte) (sum >> 8);
                    out.write(reply);
                }
                if (size >= 2 && requestLength(buffer[1] & 0xff) == 0)
                    size = 0;
            }
        } catch (IOException closed) {
        }
    }

    private static int digits(byte[] frame) {
        int value = 0;
        for (int i = 3; i < 9; i++)
            value = value * 10 + frame[i];
        return value;
    }

    private byte[] answer(byte[] frame, boolean channelOpen) {
        if (frame[1] == 0x00 || frame[1] == 0x02)
            return new byte[] {0};
        if (!channelOpen)
            return new byte[] {5};
        if (frame[1] == 0x06) {
            int at = ((frame[3] & 0xff) << 8 | (frame[4] & 0xff)) % memory.length;
            byte[] data = new byte[frame[5] & 0xff];
            for (int i = 0; i < data.length; i++)
                data[i] = memory[(at + i) % memory.length];
            return data;
        }
        switch (frame[2]) {
            case 0x00:
                int serial = option("serial", 12345678);
                byte[] block = new byte[16];
                for (int i = 3; i >= 0; i--, serial /= 100)
                    block[i] = (byte) (serial % 100);
                block[11] = (byte) option("variant", 0);
                return block;
            case 0x02:
                int ku = option("ku", 1), ki = option("ki", 1);
                return new byte[] {(byte) (ku >> 8), (byte) ku, (byte) (ki >> 8), (byte) ki};
            case 0x13:
                int at = lastSlot * slotSize;
                return new byte[] {(byte) (at >> 8), (byte) at, 0, bcd(clock.get(Calendar.HOUR_OF_DAY)),
                        bcd(clock.get(Calendar.MINUTE)), bcd(clock.get(Calendar.DAY_OF_MONTH)),
                        bcd(clock.get(Calendar.MONTH) + 1), bcd(clock.get(Calendar.YEAR) - 2000), interval};
            default:
                return new byte[] {5};
        }
    }
}
