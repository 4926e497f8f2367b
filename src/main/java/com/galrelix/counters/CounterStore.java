/*
 * Keeps counter records, their interval reports and one sender row in three SQLite tables reached
 * through DbHelper, and moves them to and from a semicolon-separated text file. Query helpers
 * build a selection string and its argument list in the same step, so each placeholder has its
 * argument in the same order. Counters, reports and distinct codes are each browsed in three
 * steps: a count method opens a database and cursor and keeps them in fields, a next method reads
 * the current row and advances, and a close method releases them. The count call has to come
 * first. The other methods open, use and close their own database handle, and row limits and
 * report acceptance depend on License.getCount() and License.getExpiry().
 */
package com.galrelix.counters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CounterStore {

	private static final boolean _OFF = false;
	private static final String logTag = "DataBase";
	private static final String tableCounters = "COUNTERS";
	private static final String tableReports = "REPORTS";
	private static final String tableSender = "SENDER";

	private static final String sqlTypeText = " text";
	private static final String sqlTypeTextComma = sqlTypeText+",";
	private static final String sqlTypeInteger = " integer";
	private static final String sqlTypeIntegerComma = sqlTypeInteger+",";

	private static final String equalsArg = "=?";
	private static final String greaterEqualArg = ">=?";
	private static final String lessEqualArg = "<=?";
	private static final String andOp = " and ";
	private static final String ascOrder = " ASC";
	private static final String descOrder = " DESC";

	private DbHelper dbHelper = null;

	/**
	 * Each browse triple (database, cursor, end flag) is shared only by its count, next and close
	 * methods. The end flag is set once the cursor has no row left to read, so the next method
	 * returns null from then on.
	 */
	private SQLiteDatabase counterDb = null;
	private Cursor counterCursor = null;
	private boolean counterEnd = false;

	private SQLiteDatabase reportDb = null;
	private Cursor reportCursor = null;
	private boolean reportEnd = false;

	private SQLiteDatabase groupDb = null;
	private Cursor groupCursor = null;
	private boolean groupEnd = false;

	private Context context;
	private String defaultCommParam;

	public CounterStore(Context cont) {
		context = cont;
		dbHelper = new DbHelper(this, context);
		// Kept for exportFile, which writes it when the stored sender has no location.
		defaultCommParam = context.getString(R.string.dft_comm_param);
	}

	/**
	 * Columns are read by position, so this depends on the COUNTERS column order. Column 8 becomes
	 * a boolean that is true for any nonzero value.
	 */
	private Counter readCounter(Cursor cursor) {
		return new Counter(this, cursor.getLong(0),
			cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), 
			cursor.getInt(5), cursor.getInt(6), cursor.getInt(7), (cursor.getInt(8) != 0), 
			cursor.getInt(9), cursor.getString(10),
			cursor.getInt(11), cursor.getString(12), cursor.getInt(13));
	}

	private Report readReport(Cursor cursor) {
		// The four report values come from columns 5, 8, 9 and 10, in that order. Columns 6 and 7
		// are passed separately after the array.
		int[] values = new int[] { cursor.getInt(5), cursor.getInt(8), cursor.getInt(9), cursor.getInt(10) };
		return new Report(cursor.getLong(0), cursor.getLong(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4),
			values, cursor.getInt(6), cursor.getInt(7));
	}

	/**
	 * Any text that is not a plain int, including null, is logged and read as 0. A caller
	 * therefore cannot tell "0" apart from bad input.
	 */
	public static int parseIntSafe(String value) {
		try {
			return Integer.parseInt(value);
		}
		catch(NumberFormatException e) {
			Log.e("_int()", "Wrong integer value: " + value);
			return 0;
		}
	}

	/**
	 * The value is always non-empty text here, even for 0, so an equality condition is always
	 * added.
	 */
	private String addLongCond(String cond, ArrayList<String> args, String name, long value) {
		return appendCond(cond, args, name, "" + value, equalsArg);
	}

	/**
	 * Only positive values add the bound, so 0 or a negative value means "no limit" on that side.
	 */
	private String addLongCondOp(String cond, ArrayList<String> args, String name, long value, String op) {
		if (value > 0) {
			cond = appendCond(cond, args, name, String.valueOf(value), op);
		}
		return cond;
	}

	private String addStrCond(String cond, ArrayList<String> args, String name, String value) {
		return appendCond(cond, args, name, value, equalsArg);
	}

	/**
	 * Null or empty values add nothing. Otherwise the value joins args and the condition is
	 * wrapped, so a then b then c gives ((a=?) and (b=?)) and (c=?). The args list keeps the same
	 * order as the placeholders.
	 */
	private String appendCond(String cond, ArrayList<String> args, String name, String value, String op) {
		if ((value != null) && (!value.isEmpty())) {
			args.add(value);
			if (cond.isEmpty()) cond = name+op;
			else cond = "("+cond+")"+andOp+"("+name+op+")";
		}
		return cond;
	}

	/**
	 * Reads day, month and year from fixed positions 0-1, 3-4 and 6-9, so any single separator
	 * character works. The key is 10000*year + 100*month + day, so numeric order matches calendar
	 * order. It returns 0 for strings shorter than 10 characters or for dates that fail
	 * isValidDate.
	 */
	public static long dateToKey(String date) {
		long res = 0;

		if (date.length() >= 10) {
			int day = Integer.valueOf(date.substring(0, 2));
			int month = Integer.valueOf(date.substring(3, 5));
			int year = Integer.valueOf(date.substring(6, 10));
			if (isValidDate(year, month, day)) res = 10000 * year + 100 * month + day;
		}
		return res;
	}

	/**
	 * Accepts years 1900 to 2099. February allows 29 only in leap years: a year divisible by 400,
	 * or divisible by 4 but not by 100. So 2000 qualifies and 1900 does not.
	 */
	public static boolean isValidDate(int year, int month, int day) {
		boolean res = false;

		if ((day >= 1) && (day <= 31) && (month >= 1) && (month <= 12) && (year >= 1900) && (year <= 2099)) {
			res = true;

			switch (month) {
				case 4: 
				case 6:
				case 9:
				// April, June, September and November fall through to a single 30-day limit.
				case 11: if (day > 30) res = false;
						break;
				case 2: if ((day > 29) || (!((year % 400 == 0) || ((year % 4 == 0) && (year % 100 != 0))) && (day > 28))) {
							res = false;
						}
						break;
			}
		}
		return res;
	}

	/**
	 * A trailing dot is appended so every group, including the last, matches "digits followed by a
	 * dot". Each match is removed before the next search. The result is four bytes, or null if
	 * fewer than four groups are found or a group is above 255. Text after the fourth group is
	 * ignored.
	 */
	public static byte[] parseIpBytes(String ipStr) {
		byte[] res = null;

		Pattern ipPt = Pattern.compile("(\\d{1,3})\\."); 
		byte[] ipAdr = new byte[4];
		ipStr += ".";
		boolean correct = true;

		for (int i = 0; (i < ipAdr.length) && correct; i++) {
			Matcher m = ipPt.matcher(ipStr);
			correct = m.find();
			if (correct) {
				int b = 0;
				try {
					b = Integer.parseInt(m.group(1));
				}
				catch(NumberFormatException e) {
					correct = false;
					break;
				}
				if ((b < 0) || (b > 255)) {
					correct = false;
					break;
				}
				// Values above 127 wrap to negative bytes; for example, 200 is stored as -56.
				ipAdr[i] = (byte)(b & 0xFF);
				ipStr = ipStr.substring(m.end());
			}
		}
		if (correct) res = ipAdr;

		return res;
	}

	/**
	 * Expects at least four characters laid out as HHMM. For example, "2330" gives 60*23+30 = 1410
	 * minutes. The modulo turns "2400" (1440) into 0, so midnight counts as a step boundary.
	 */
	private int parseTime(String strTime) {
		int minutes = 60 * parseIntSafe(strTime.substring(0, 2)) + parseIntSafe(strTime.substring(2, 4));
		return (minutes % 1440);
	}

	/**
	 * Reverses dateToKey, turning a yyyymmdd key into dd-mm-yyyy. A key of 0 or below gives an
	 * empty string.
	 */
	public static String formatDate(long date) {
		String res = "";
		if (date > 0) {
			int day = (int)date % 100;
			int month = (int)(date / 100) % 100;
			int year = (int)date / 10000;
			res = String.format("%02d-%02d-%04d", day, month, year);
		}
		return res;
	}

	/**
	 * Considers only active reports with status 0 for the counter. Sorting ascending by date and
	 * start time and then moving to the last row picks the latest report. It returns "" when there
	 * is no match or the query fails, because date stays 0 or becomes -1.
	 */
	private String lastReportText(long counterId) {
		long date = 0;
		String time = "";
		ArrayList<String> arg = new ArrayList<>();
		String[] columns = new String[] { "lastDate", "e_time" };
		String cond = addLongCond(addLongCond(addStrCond("", arg, "counter_id", String.valueOf(counterId)), arg, "active", 1), arg, "status", 0);
		String[] args = null;
		if (arg.size() > 0) args = arg.toArray(new String[arg.size()]);

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.query(tableReports, columns, cond, args, null, null, "lastDate,s_time" + ascOrder);

			if ((cursor != null) && cursor.moveToLast()) {
				date = cursor.getLong(0);
				time = cursor.getString(1);
			}
		}
		catch (SQLiteException e) {
			date = -1;
		}

		if (cursor != null) {
			cursor.close();
		}
		if (db != null) {
			db.close();
		}

		if (date <= 0) return "";
		return formatDate(date) + " " + time;
	}

	/**
	 * Opens the report browse cursor that nextReport reads. It returns the row count, 0 when
	 * nothing matches (the end flag is also set), or -1 when the query throws. A counterId or date
	 * bound of 0 or below drops that filter. sortField is concatenated straight into the ORDER BY
	 * clause.
	 */
	int countReports(long counterId, long firstDate, long lastDate, String sortField, boolean descSort) {
		int res = -1;
		ArrayList<String> arg = new ArrayList<>();

		// Releases any earlier report cursor so the fields can be replaced without leaking it.
		closeReportCursor();
		String cond = "";
		if (counterId > 0) cond = addStrCond(cond, arg, "counter_id", String.valueOf(counterId));
		cond = addLongCondOp(cond, arg, "lastDate", firstDate, greaterEqualArg);
		cond = addLongCondOp(cond, arg, "lastDate", lastDate, lessEqualArg);
		cond = addLongCond(cond, arg, "active", 1);
		cond = addLongCond(cond, arg, "status", 0);

		String[] args = null;
		if (arg.size() > 0) args = arg.toArray(new String[arg.size()]);

		try {
			reportDb = dbHelper.getReadableDatabase();
			reportCursor = reportDb.query(tableReports, null, cond, args, null, null, 
					sortField + (descSort ? descOrder:ascOrder));

			if ((reportCursor != null) && reportCursor.moveToFirst()) res = reportCursor.getCount();
			else {
				res = 0;
				reportEnd = true;
			}
		}
		catch (SQLiteException e) {
		}

		return res;
	}

	/**
	 * Opens the cursor over all counters that nextCounter reads. When License.getCount() is
	 * positive, the returned count is capped at it, so a caller looping count times reads only the
	 * first rows in sort order.
	 */
	int countCounters(String sortField, boolean bDescSort) {
		int res = -1;
		int maxCounters = License.getCount();
		
		closeCounterCursor();

		try {
			counterDb = dbHelper.getReadableDatabase();
			counterCursor = counterDb.query(tableCounters, null, null, null, null, null, sortField + (bDescSort ? descOrder:ascOrder));

			if ((counterCursor != null) && counterCursor.moveToFirst()) res = counterCursor.getCount();
			else {
				res = 0;
				counterEnd = true;
			}
		}
		catch (SQLiteException e) {
		}
		if ((maxCounters > 0) && (res > maxCounters)) res = maxCounters;
		return res;
	}

	/**
	 * Builds the SQL text directly. Each id is followed by a comma, and the last comma is then
	 * replaced by the closing parenthesis. The query yields the distinct codes of the given
	 * counters that have at least one report. The count is capped by License.getCount() in the
	 * same way as countCounters.
	 */
	int countCodes(long[] counterIds, boolean descSort) {
		int res = -1;

		closeGroupCursor();
		StringBuilder sb = new StringBuilder("select distinct code from ");
		sb.append(tableCounters).append(",").append(tableReports);
		sb.append(" where ").append(tableCounters).append("._id=counter_id and counter_id in (");
		for (long id: counterIds) {
			sb.append(id).append(",");
		}
		int len = sb.length();
		sb.delete(len - 1, len).append(")");
		sb.append(" group by code").append(" order by code" + (descSort ? descOrder:ascOrder));

		try {
			groupDb = dbHelper.getReadableDatabase();
			groupCursor = groupDb.rawQuery(sb.toString(), null);

			if ((groupCursor != null) && groupCursor.moveToFirst()) res = groupCursor.getCount();
			else {
				res = 0;
				groupEnd = true;
			}
		}
		catch (SQLiteException e) {
		}
		int maxCodes = License.getCount();
		if ((maxCodes > 0) && (res > maxCodes)) res = maxCodes;

		return res;
	}

	/**
	 * Reads the row under the cursor and then advances. This works because countCounters has
	 * already moved to the first row.
	 */
	Counter nextCounter() {
		Counter res = null;
		if ((counterCursor != null) && (counterDb != null) && !counterEnd) {
			try {
				res = readCounter(counterCursor);
				counterEnd = !counterCursor.moveToNext();
			}
			catch (SQLiteException e) {
			}
		}
		return res;
	}

	/**
	 * Every criterion that is set is combined with AND, and null or empty strings are skipped.
	 * Only the first matching row is returned. With no criteria at all, the selection is empty and
	 * the first counter in the table comes back.
	 */
	Counter findCounter(long id, String serial, String inn, String location, String name) {
		Counter res = null;

		if (dbHelper != null) {
			ArrayList<String> arg = new ArrayList<String>();
			String cond = "";
			if (id > 0) cond = addStrCond(cond, arg, "_id", String.valueOf(id));
			cond = addStrCond(cond, arg, "serial", serial);
			cond = addStrCond(cond, arg, "inn", inn);
			cond = addStrCond(cond, arg, "location", location);
			cond = addStrCond(cond, arg, "name", name);
			String[] args = null;
			if (arg.size() > 0) args = arg.toArray(new String[arg.size()]);

			SQLiteDatabase db = null;
			Cursor cursor = null;

			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query(tableCounters, null, cond, args, null, null, null);

				if ((cursor != null) && cursor.moveToFirst()) res = readCounter(cursor);
			}
			catch (SQLiteException e) {
			}

			if (cursor != null) cursor.close();
			if (db != null) db.close();
		}
		return res;
	}

	Report nextReport() {
		Report res = null;
		if ((reportCursor != null) && (reportDb != null) && !reportEnd) {
			try {
				res = readReport(reportCursor);
				reportEnd = !reportCursor.moveToNext();
			}
			catch (SQLiteException e) {
			}
		}
		return res;
	}


	/**
	 * Returns a default CounterEditor when the SENDER table is empty, one built from the first
	 * sender row otherwise, and null only when the query throws. Column 4 is read as a flag that
	 * is true when positive.
	 */
	CounterEditor loadSender() {
		CounterEditor res = null;

		if (dbHelper == null) return res;
		res = new CounterEditor(this);

		SQLiteDatabase db = null;
		Cursor cursor = null;
		
		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.query(tableSender, null, null, null, null, null, null);

			if ((cursor != null) && cursor.moveToFirst()) {
				res = new CounterEditor(this, cursor.getString(1), cursor.getString(2),
					cursor.getString(3), (cursor.getInt(4) > 0));
			}
		}
		catch (SQLiteException e) {
			res = null;
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Codes come from column 0 of the distinct-code query opened by countCodes.
	 */
	String nextCode() {
		String res = null;
		if ((groupCursor != null) && (groupDb != null) && !groupEnd) {
			try {
				res = groupCursor.getString(0);
				groupEnd = !groupCursor.moveToNext();
			}
			catch (SQLiteException e) {
			}
		}
		return res;
	}

	/**
	 * Replaces an empty result from lastReportText with a localized text.
	 */
	public String lastReportDate(long counterId) {
		String res = lastReportText(counterId);
		if (res.length() <= 0) res = context.getString(R.string.no_last_report);
		
		return res;
	}

	/**
	 * The field references are kept after closing. The reset end flag lets a later count call
	 * start a fresh browse.
	 */
	void closeCounterCursor() {
		if (counterCursor != null) counterCursor.close();
		if (counterDb != null) counterDb.close();
		counterEnd = false;
	}

	void closeGroupCursor() {
		if (groupCursor != null) groupCursor.close();
		if (groupDb != null) groupDb.close();
		groupEnd = false;
	}

	void closeReportCursor() {
		if (reportCursor != null) reportCursor.close();
		if (reportDb != null) reportDb.close();
		reportEnd = false;
	}

	/**
	 * Rewinds the open report cursor so the rows from the last countReports can be read again
	 * without a new query.
	 */
	void resetReportCursor() {
		try {
			reportCursor.moveToFirst();
			reportEnd = false;
		}
		catch (SQLiteException e) {
		}
	}

	@Override
	protected void finalize() {
		closeCounterCursor();
		closeGroupCursor();
		closeReportCursor();
	}


	/**
	 * Deletes the counter and all of its reports in one transaction, so neither delete stays on
	 * its own. The result only tells whether a counter row was removed.
	 */
	boolean deleteCounter(long counterId) {
		boolean res = false;

		if (dbHelper == null) return res;

		String[] args = new String[] { String.valueOf(counterId) };

		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				int cnt = db.delete(tableCounters, "_id=?", args);
				res = (cnt > 0);
				db.delete(tableReports, "counter_id=?", args);

				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch (SQLiteException e) {
		}

		if (db != null) db.close();

		return res;
	}

	/**
	 * Merges a counter's inactive reports of the same day into steps of minuteStep minutes. It
	 * needs more than one such row. All changes run in one transaction, which is committed only if
	 * every delete, update and insert succeeds.
	 */
	boolean repackReports(long counterId, int minuteStep) {
		boolean res = true;
		if (dbHelper == null) return false;
		if (counterId <= 0) return false;

		ArrayList<String> arg = new ArrayList<>();
		String cond = addLongCond(addStrCond("", arg, "counter_id", String.valueOf(counterId)), arg, "active", 0);
		String[] args = arg.toArray(new String[arg.size()]);

		SQLiteDatabase db = null;
		Cursor ccursor = null;

		try {
			db = dbHelper.getWritableDatabase();
			ccursor = db.query(tableReports, null, cond, args, null, null, "lastDate,s_time" + ascOrder);
			if ((ccursor != null) && (ccursor.getCount() > 1) && ccursor.moveToFirst()) {
				db.beginTransaction();
				Cursor cursor = null;

				try {
					do {
						int n;
						Report report, tail = readReport(ccursor);
						boolean tailError = false;
						// A status 1 row adds zeros to the sum. The merged row is marked as
						// erroneous until a row with status 0 joins it.
						if (tail.status == 1) {
							for (n = 0; n < 4; n++) tail.values[n] = 0;
							tailError = true;
						}

						// Absorbs following rows until the end time falls on a step boundary. For
						// example, with a step of 60, a row for 0000-0030 with value 10 followed
						// by one for 0030-0100 with value 14 ends at minute 60 and sums to 24.
						while (parseTime(tail.endTime) % minuteStep != 0) {
							if (!ccursor.moveToNext()) break;
							report = readReport(ccursor);
							if (report.lastDate != tail.lastDate) {
								// On a day change, the cursor steps back so the outer loop's
								// moveToNext lands on the first row of the new day.
								ccursor.moveToPrevious();
								break;
							}
							if (report.status == 1)
								for (n = 0; n < 4; n++) report.values[n] = 0;
							else tailError = false;
							for (n = 0; n < 4; n++) tail.values[n] += report.values[n];
							tail.endTime = report.endTime;

							arg.clear();
							cond = addLongCond("", arg, "_id", report.rowId);
							args = arg.toArray(new String[arg.size()]);
							if (db.delete(tableReports, cond, args) < 0) {
								Log.e(logTag, "Can't delete from T_REPORTS (1)");
								res = false;
								break;
							}
						}

						if (res) {
							// The summed values are halved; in the example above, 24 is stored as
							// 12.
							for (n = 0; n < 4; n++) tail.values[n] /= 2;

							arg.clear();
							cond = addLongCond("", arg, "_id", tail.rowId);
							args = arg.toArray(new String[arg.size()]);
							// The original tail row is removed first. Then any row already holding
							// the merged counter, date, start and end is either updated or
							// replaced by an insert.
							if (db.delete(tableReports, cond, args) > 0) {
								arg.clear();
								cond = addLongCond("", arg, "counter_id", tail.counterId);
								cond = addLongCond(cond, arg, "lastDate", tail.lastDate);
								cond = addStrCond(cond, arg, "s_time", tail.startTime);
								cond = addStrCond(cond, arg, "e_time", tail.endTime);
								args = arg.toArray(new String[arg.size()]);
								cursor = db.query(tableReports, null, cond, args, null, null, null);

								// When every merged row had status 1, no merged row is written,
								// and any existing row with that key is deleted.
								if (tailError) {
									if ((cursor != null) && cursor.moveToFirst()) {
										db.delete(tableReports, cond, args);
									}
								}
								else {
									ContentValues cv = new ContentValues();
									cv.put("counter_id", tail.counterId);
									cv.put("lastDate", tail.lastDate);
									cv.put("s_time", tail.startTime);
									cv.put("e_time", tail.endTime);
									cv.put("value", tail.values[0]);
									cv.put("active", tail.active);
									cv.put("status", tail.status);
									cv.put("value_b", tail.values[1]);
									cv.put("value_c", tail.values[2]);
									cv.put("value_d", tail.values[3]);

									if ((cursor != null) && cursor.moveToFirst()) {
										if (db.update(tableReports, cv, cond, args) <= 0) {
											Log.e(logTag, "Can't update repacked in T_REPORTS");
											res = false;
										}
									}
									else {
										if (db.insert(tableReports, null, cv) <= 0) {
											Log.e(logTag, "Can't add repacked to T_REPORTS");
											res = false;
										}
									}
								}
								if (cursor != null) {
									cursor.close();
									cursor = null;
								}
							}
							else {
								Log.e(logTag, "Can't delete from T_REPORTS (2)");
								res = false;
							}
						}
					}
					while (res && ccursor.moveToNext());

					if (res) db.setTransactionSuccessful();
				}
				catch (SQLiteException e) {
					Log.e(logTag, "repackReport() error: " + e.getMessage());
					res = false;
				}
				finally {
					if (cursor != null) cursor.close();
					db.endTransaction();
				}
			}
		}
		catch (SQLiteException e) {
			res = false;
		}

		if (ccursor != null) ccursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Date bounds of 0 or below are dropped. The selection "1" deletes every report when no
	 * counter and no bound are given. The query first makes sure something matches, so the method
	 * returns true when there was nothing to delete.
	 */
	boolean deleteReports(long counterId, long firstDate, long secDate) {
		boolean res = true;

		if (dbHelper == null) return false;

		ArrayList<String> arg = new ArrayList<>();
		String cond = "";

		cond = addLongCondOp(cond, arg, "lastDate", firstDate, greaterEqualArg);
		cond = addLongCondOp(cond, arg, "lastDate", secDate, lessEqualArg);
		if (counterId > 0) cond = addLongCond(cond, arg, "counter_id", counterId);
		else if (cond.isEmpty()) cond = "1";

		String[] args = null;
		if (arg.size() > 0) args = arg.toArray(new String[arg.size()]);

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.query(tableReports, null, cond, args, null, null, null);

			if ((cursor != null) && cursor.moveToFirst()) {
				res = (db.delete(tableReports, cond, args) > 0);
			}
		}
		catch (SQLiteException e) {
			res = false;
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Negative numbers, null strings, a cType outside 0..3 and an ipPort outside 1..65535 leave
	 * that column out, so an update keeps its stored value. use_tc and use_ip are stored as 0 or
	 * 1.
	 */
	boolean saveCounter(long counterId, String serial, String inn, String location, String name,
											int addr, int level, int psw, int use_tc, int cType, String code, 
											int use_ip, String ipAdr, int ipPort) {
		boolean res = false;
		String cond;
		String[] args = null;

		if (dbHelper == null) return res;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		ContentValues cv = new ContentValues();
		if (counterId > 0) cv.put("_id", counterId);

		if (serial != null) cv.put("serial", serial);
		if (inn != null) cv.put("inn", inn);
		if (location != null) cv.put("location", location);
		if (name != null) cv.put("name", name);
		if (addr >= 0) cv.put("addr", addr);
		// Unlike addr and psw, a level of 0 is also left out.
		if (level > 0) cv.put("level", level);
		if (psw >= 0) cv.put("psw", psw);
		if (use_tc >= 0) cv.put("use_tc", (use_tc > 0 ? 1 : 0));
		if ((cType >= 0) && (cType < 4)) cv.put("c_type", cType);
		if (code != null) cv.put("code", code);
		if (use_ip >= 0) cv.put("use_ip", (use_ip > 0 ? 1 : 0));
		if (ipAdr != null) cv.put("ip_adr", ipAdr);
		if ((ipPort > 0) && (ipPort <= 65535)) cv.put("ip_port", ipPort);
		if (cv.size() == 0) return res;

		try {
			db = dbHelper.getWritableDatabase();

			boolean update = false;
			// With an id, the row is only ever updated, so a missing id gives false. Without an
			// id, the serial decides between update and insert.
			if (counterId > 0) {
				cond = "_id=?";
				args = new String[] { String.valueOf(counterId) };
				update = true;
			}
			else {
				cond = "serial=?";
				args = new String[] { serial };
				cursor = db.query(tableCounters, null, cond, args, null, null, null);
				update = ((cursor != null) && cursor.moveToFirst());
			}

			if (update) {
				res = (db.update(tableCounters, cv, cond, args) > 0);
			}
			else {
				// A positive License.getCount() limits new inserts. At the limit, the thrown
				// exception is caught and logged below, and the method returns false.
				int maxCounters = License.getCount();
				boolean check = maxCounters > 0;
				if (check) {
					if (cursor != null) cursor.close();
					cursor = db.query(tableCounters, null, null, null, null, null, null);

					if ((cursor != null) && (cursor.getCount() >= maxCounters)) {
						throw new SQLiteException("Counters " + maxCounters);
					}
				}
				res = (db.insert(tableCounters, null, cv) >= 0);
			}
		}
		catch (SQLiteException e) {
			Log.e(logTag, e.getMessage());
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Refuses reports dated after a nonzero License.getExpiry() key. Otherwise it inserts or
	 * updates the row keyed by counter, date, start time and end time, and stores status as 0 or
	 * 1.
	 */
	boolean saveReport(Report report) {
		long expiredDate = License.getExpiry();
		if ((expiredDate != 0) && (report.lastDate > expiredDate)) return false;

		boolean res = false;

		ContentValues cv = new ContentValues();

		cv.put("counter_id", report.counterId);
		cv.put("lastDate", report.lastDate);
		cv.put("s_time", report.startTime);
		cv.put("e_time", report.endTime);
		cv.put("value", report.values[0]);
		cv.put("active", report.active);
		cv.put("status", report.status != 0 ? 1 : 0);
		cv.put("value_b", report.values[1]);
		cv.put("value_c", report.values[2]);
		cv.put("value_d", report.values[3]);

		ArrayList<String> arg = new ArrayList<>();
		String cond = addStrCond(addStrCond(addLongCond(addLongCond("", arg, "counter_id", report.counterId),
			arg, "lastDate", report.lastDate), arg, "s_time", report.startTime), arg, "e_time", report.endTime);

		String[] args = null;
		if (arg.size() > 0) args = arg.toArray(new String[arg.size()]);

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getWritableDatabase();
			cursor = db.query(tableReports, null, cond, args, null, null, null);

			if ((cursor != null) && cursor.moveToFirst()) {
				res = (db.update(tableReports, cv, cond, args) > 0);
			}
			else {
				res = (db.insert(tableReports, null, cv) > 0);
			}
		}
		catch (SQLiteException e) {
			res = false;
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Replaces all stored data with the file's contents. It returns true once the file has been
	 * read to its end or to an empty line, even if no line matched.
	 */
	public boolean importFile(String path) {
		if (dbHelper == null) return false;
		boolean res = false;
		// Sender lines read inn, name, a flag and port. Counter lines read
		// serial=addr;level;six-digit psw;inn;name;location;use_tc;cType;code;. The extended form
		// adds use_ip;ipAdr;port;.
		Pattern senPt = Pattern.compile("SENDER=(\\d+);(.+?);(\\d);(.*);");
		Pattern cntPt = Pattern.compile("(\\d+)=(\\d{1,3});(\\d);(\\d{6});(\\d*);(.*?);(.*?);(\\d);(\\d{1,3});(.*?);");
		Pattern cnxPt = Pattern.compile("(\\d+)=(\\d{1,3});(\\d);(\\d{6});(\\d*);(.*?);(.*?);(\\d);(\\d{1,3});(.*?);"+
			"(\\d);(.*?);(\\d{1,5});");
		SQLiteDatabase db = null;
		boolean senderOk = false;
		int cntImp = 0;
		int lineNumb = 0;

		// A missing or unreadable file is refused before anything is deleted.
		File file = new File(path);
		if (!file.isFile() || !file.canRead()) return false;
		try {
			// All sender, counter and report rows are deleted before the file is read.
			db = dbHelper.getWritableDatabase();
			try {
				db.beginTransaction();
				db.delete(tableSender, null, null);
				db.delete(tableCounters, null, null);
				db.delete(tableReports, null, null);
				db.setTransactionSuccessful();
			}
			finally {
				db.endTransaction();
			}
		}
		catch (SQLiteException e) {
		}
		if (db != null) db.close();

		String line;
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(path)))) {

			// an empty line ends the import
			while((line = br.readLine()) != null) {
				if (line.isEmpty()) break;

				Matcher m1 = cnxPt.matcher(line);
				// The extended pattern is tried first because the basic pattern is a prefix of it
				// and would also match an extended line, losing the IP fields.
				if (m1.find()) {
					if (saveCounter(0, m1.group(1), m1.group(5), m1.group(7), m1.group(6),
																							 parseIntSafe(m1.group(2)), parseIntSafe(m1.group(3)), parseIntSafe(m1.group(4)),
																							 parseIntSafe(m1.group(8)), parseIntSafe(m1.group(9)), m1.group(10),
																							 parseIntSafe(m1.group(11)), m1.group(12), parseIntSafe(m1.group(13)))) cntImp++;
				}
				else {
					m1 = cntPt.matcher(line);
					if (m1.find()) {
						if (saveCounter(0, m1.group(1), m1.group(5), m1.group(7), m1.group(6),
							parseIntSafe(m1.group(2)), parseIntSafe(m1.group(3)), parseIntSafe(m1.group(4)),
							parseIntSafe(m1.group(8)), parseIntSafe(m1.group(9)), m1.group(10), 0, "", 0)) cntImp++;
					}
					else if (!senderOk) {
						m1 = senPt.matcher(line);
						if (m1.find()) {
							String dl = (parseIntSafe(m1.group(3)) > 0 ? "1" : "0");
							senderOk = saveSender(m1.group(2), m1.group(1), m1.group(4), dl);
							if (senderOk) cntImp++;
						}
					}
				}
				
				lineNumb++;
			}

			res = true;

		} catch (FileNotFoundException e) {
			Log.e(logTag, "File "+path+" not found");

		} catch (IOException e) {
			Log.e(logTag, "File "+path+" reading error");

		} catch (IllegalStateException e) {
			Log.e(logTag, "File "+path+" format error at line "+lineNumb);
		}

		return res;
	}

	/**
	 * There is at most one sender row: an existing row is updated without a condition, otherwise a
	 * new one is inserted. The dl value is parsed with parseIntSafe, so bad text stores 0.
	 */
	boolean saveSender(String senName, String senInn, String senPort, String senSend) {
		boolean res = false;

		if (dbHelper == null) return res;

		ContentValues cv = new ContentValues();

		if (senName != null) cv.put("name", senName);
		if (senInn != null) cv.put("inn", senInn);
		if (senPort != null) cv.put("port", senPort);
		if (senSend != null) cv.put("dl", parseIntSafe(senSend));

		if (cv.size() == 0) return res;

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getWritableDatabase();

			cursor = db.query(tableSender, null, null, null, null, null, null);
			if ((cursor != null) && cursor.moveToFirst()) res = (db.update(tableSender, cv, null, null) >= 0);
			else {
				res = (db.insert(tableSender, null, cv) >= 0);
			}
		}
		catch (SQLiteException e) {
			res = false;
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Returns the distinct ids of counters with active, status 0 reports within the bounds, or
	 * null when there are none or the query fails. A bound of 0 is ignored.
	 */
	public long[] counterIdsInRange(long firstDate, long secDate) {
		long[] res = null;
		ArrayList<String> arg = new ArrayList<>();

		String cond = addLongCond(addLongCond(addLongCondOp(addLongCondOp("", arg, "lastDate", firstDate, greaterEqualArg),
			arg, "lastDate", secDate, lessEqualArg), arg, "active", 1), arg, "status", 0);
		String[] args = null;
		if (arg.size() > 0) args = arg.toArray(new String[arg.size()]);

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.query(tableReports, new String[] {"counter_id"}, cond, args, "counter_id", null, null);

			if ((cursor != null) && cursor.moveToFirst()) {
				res = new long[cursor.getCount()];
				int i = 0;
				do {
					res[i++] = cursor.getLong(0);
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLiteException e) {
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Both date bounds are always written into the SQL; only the code is passed as an argument. It
	 * returns null when nothing matches.
	 */
	public long[] counterIdsByCode(String counterCode, long firstDate, long secDate) {
		long[] res = null;
		if (counterCode == null) return res;
		String subQuery = "select distinct counter_id from " + tableCounters + "," + tableReports +
			" where " + tableCounters + "._id=counter_id and code" + equalsArg + " and lastDate>=" + firstDate + " and lastDate<=" + secDate +
			" and active=1 and status=0";

		SQLiteDatabase db = null;
		Cursor cursor = null;

		try {
			db = dbHelper.getReadableDatabase();
			cursor = db.rawQuery(subQuery, new String[] { counterCode });

			if ((cursor != null) && cursor.moveToFirst()) {
				res = new long[cursor.getCount()];
				int i = 0;
				do {
					res[i++] = cursor.getLong(0);
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLiteException e) {
		}

		if (cursor != null) cursor.close();
		if (db != null) db.close();

		return res;
	}

	/**
	 * Marks the counter's inactive reports as active. It returns true even when no row changed,
	 * because update counts of 0 are accepted.
	 */
	boolean activateReports(long counterId) {
		boolean res = false;

		if ((dbHelper == null) || (counterId <= 0)) return res;

		ArrayList<String> arg = new ArrayList<>();
		String cond = addStrCond("", arg, "counter_id", String.valueOf(counterId));
		cond = addLongCond(cond, arg, "active", 0);
		String[] args = arg.toArray(new String[arg.size()]);

		ContentValues cv = new ContentValues();
		cv.put("active", 1);

		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			res = (db.update(tableReports, cv, cond, args) >= 0);
		}
		catch (SQLiteException e) {
		}

		if (db != null) db.close();
		return res;
	}

	/**
	 * Writes the fixed file name into the given directory. Separator lines hold a single ";", so
	 * importFile, which stops at an empty line, reads past them. Fields are written in the order
	 * importFile's patterns read them, with psw padded to six digits to fit \d{6}.
	 */
	public boolean exportFile(String path) {
		path += "/" + "esxml80020_export.cfg";
		try (FileOutputStream os = new FileOutputStream(path)) {

			String head = ";\n; Экспорт из ESXML80020, "+new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date())+"\n;\n";
			os.write(head.getBytes());
			CounterEditor ce = loadSender();
			if (ce.location == null) ce.location = defaultCommParam;
			head = String.format("SENDER=%s;%s;%s;%s;\n;\n", ce.inn, ce.serial, (ce.enabled) ? "1" : "0", ce.location);
			os.write(head.getBytes());

			// This browse uses the shared counter cursor, and its count is capped by
			// License.getCount(), so at most that many counters are exported.
			int count = countCounters("serial", false);
			int lineCount = 1;

			try {
				for (int n = 0; n < count; n++) {
					Counter counter = nextCounter();
					if (counter != null) {
						head = String.format("%s=%d;%d;%06d;%s;%s;%s;%d;%d;%s;%d;%s;%d;\n", counter.serial, counter.addr,
							counter.level, counter.psw, counter.inn, counter.name, counter.location, (counter.useTc ? 1 : 0),
								counter.cType, counter.code, (counter.useIp ? 1 : 0), counter.ipAdr, counter.ipPort);
						os.write(head.getBytes());
						lineCount++;
					}
					else break;
				}
			} finally {
				MainActivity.counterStore.closeCounterCursor();
			}
			head = ";\n; EOF\n;\n";
			os.write(head.getBytes());
			return true;

		} catch (FileNotFoundException e) {
			Log.e(logTag, "File " + path + " creating error");
			e.printStackTrace();

		} catch (IOException e) {
			Log.e(logTag, "File " + path + " writing error");
			e.printStackTrace();
		}

		return false;

	}

	/**
	 * Deletes inactive reports, either for one counter or for every counter when counterId is 0 or
	 * below. It returns true unless the delete throws.
	 */
	boolean deleteReportsOf(long counterId) {
		boolean res = false;

		if (dbHelper == null) return res;

		ArrayList<String> arg = new ArrayList<>();
		String cond = "";

		if (counterId > 0) cond = addStrCond(cond, arg, "counter_id", String.valueOf(counterId));
		cond = addLongCond(cond, arg, "active", 0);

		String[] args = arg.toArray(new String[arg.size()]);
		SQLiteDatabase db = null;

		try {
			db = dbHelper.getWritableDatabase();
			res = (db.delete(tableReports, cond, args) >= 0);
		}
		catch (SQLiteException e) {
		}

		if (db != null) db.close();

		return res;
	}

}
