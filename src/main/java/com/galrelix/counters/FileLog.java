package com.galrelix.counters;

import android.os.Environment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Append-only text log on external storage. Every write opens and closes the file, and I/O errors
 * are silently dropped.
 */
public class FileLog {
	/** Путь к общей папке приложений. */
	private static final String storageDir = Environment.getExternalStorageDirectory().getPath();
	/** Путь к файлу истории программы. */
	private static final String logPath = storageDir + "/ESXML80020/logcat.txt";
	/** Формат даты/времени. */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	/** Очищает лог. */
	public static void clear() {
		try {
			// Opening without append truncates the file to zero length.
			FileOutputStream fo = new FileOutputStream(logPath, false);
			fo.close();
		} catch (IOException e) {}
	}

	/**
	 * Добавляет информационное сообщение в файл лога.
	 * @param tag Имя модуля
	 * @param text Текст сообщения
	 */
	public static void info(String tag, String text) {
		writeLine("I", tag, text);
	}

	/**
	 * Добавляет сообщение в файл лога.
	 * @param levelTag Уровень сообщения
	 * @param tag Имя модуля
	 * @param text Текст сообщения
	 */
	private static void writeLine(String levelTag, String tag, String text) {
		try (FileOutputStream fo = new FileOutputStream(logPath, true)) {
			// One line per call: time with milliseconds, level letter, tag and text, ended by
			// CRLF. getBytes uses the platform default charset.
			fo.write((timeFormat.format(new Date()) + " " + levelTag + ": " + tag + ": " + text + "\r\n").getBytes());
		} catch (IOException e) {}
	}

	/**
	 * Добавляет предупреждение в файл лога.
	 * @param tag Имя модуля
	 * @param text Текст сообщения
	 */
	public static void warn(String tag, String text) {
		writeLine("W", tag, text);
	}

	/**
	 * Добавляет сообщение об ошибке в файл лога.
	 * @param tag Имя модуля
	 * @param text Текст сообщения
	 */
	public static void error(String tag, String text) {
		writeLine("E", tag, text);
	}
}
