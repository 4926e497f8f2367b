package com.galrelix.counters;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;

/** Класс чтения демонстрационных записей из файла. */
class DemoRecordReader {
	/** Тег для журнала. */
	private final String logTag = "DemoRecords";
	/** Путь к файлу с демонстрационными записями. */
	private final String filePath = Environment.getExternalStorageDirectory().getPath() + "/ESXML80020/demorecords.txt";
	/** Объект BufferedReader для чтения из файла. */
	private BufferedReader reader;
	/** Размер заголовка файла. */
	private final int headerSize = 12;
	/** Размер одной записи. */
	private final int recordSize = 18;

	/**
	 * Создает объект чтения; файл открывается в readHeader().
	 */
	public DemoRecordReader() {
	}

	/**
	 * Читает строку нужной длины из hex-символов и преобразует в массив данных.
	 * Пропускает комментарии, короткие строки и строки другой длины.
	 * return Массив байтов или null.
	 * @throws IOException 
	 */
	private byte[] readHexLine(int bytesCount) throws IOException {
		// Returns null when there is no open reader or when the file ends before a matching line.
		byte[] b = null;
		if (reader != null) {
			String s;
			do {
				s = reader.readLine();
				if (s == null) {
					return b;
				}
			} while (s.length() < 2 || s.substring(0, 2).equals("//") || s.length() != bytesCount * 2);
			Log.i(logTag, "Read: " + s);
			b = CryptoUtils.hexToBytes(s);
		}
		return b;
	}
	
    /**
     * Открывает файл с демонстрационными записями и читает заголовок.
     * return Заголовок в виде массива байтов или null.
     */
    public byte[] readHeader() {
    	byte[] b = null;
		try {
			if (reader != null) reader.close();
		} catch (IOException e) {}
		reader = null;
		System.gc();
    	try {
			// Each call reopens the file from the start, so the header must be read again before
			// any records.
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath)));
			b = readHexLine(headerSize);
		} catch (FileNotFoundException e) {
			Log.e(logTag, "File " + filePath + " not exist");
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(logTag, "File " + filePath + " reading error");
			e.printStackTrace();
		}
    	return b;
    }

    /**
     * Читает 1 запись.
     * return Запись в виде массива байтов или null.
     */
    public byte[] readRecord(int pos) {
    	// pos appears only in the error log; records are always read in file order.
    	try {
			return readHexLine(recordSize);
		} catch (IOException e) {
			Log.e(logTag, "File reading error at record " + pos);
			e.printStackTrace();
		}
    	return null;
    }

    @Override
    public void finalize() {
		// Errors on close are ignored.
		try {
			if (reader != null) {
				reader.close();
			}
		} catch (IOException e) {}
    }
}
