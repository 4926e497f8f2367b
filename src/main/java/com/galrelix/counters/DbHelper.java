/*
 * Creates and upgrades the app's SQLite database of sender, counter and report tables at schema
 * version 8, the number passed to the helper. onCreate builds the full current layout for a new
 * database, while onUpgrade adds only the columns each older version lacks.
 */
package com.galrelix.counters;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

class DbHelper extends SQLiteOpenHelper {
	/** Класс, использующий этот вспомогательный класс. */
	final CounterStore owner;
	/**
	 * Создает вспомогательный объект.
	 * @param owner Использующий класс
	 * @param ctx Контекст, из которого идет обращение
	 */
	public DbHelper(CounterStore owner, Context ctx) {
		// Создает класс, который управляет конкретной БД
		super(ctx, "ESXML80020", null, 8);
		this.owner = owner;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Создание таблиц
		db.execSQL("create table " + "SENDER" + " ( " +
				BaseColumns._ID + " integer primary key autoincrement, " +
				"name" + " text," +
				"inn" + " text," +
				"port" + " text," +
				"dl" + " integer" +
				" );");
		db.execSQL("create table " + "COUNTERS" + " ( " +
				BaseColumns._ID + " integer primary key autoincrement, " +
				"serial" + " text," +
				"inn" + " text," +
				"location" + " text," +
				"name" + " text," +
				"addr" + " integer," +
				"level" + " integer," +
				"psw" + " integer," +
				"use_tc" + " integer," +
				"c_type" + " integer," +
				"code" + " text," +
				"use_ip" + " integer," +
				"ip_adr" + " text," +
				"ip_port" + " integer" +
				" );");
		// The status and value_b to value_d columns are included here, so a new database already
		// matches what onUpgrade produces.
		db.execSQL("create table " + "REPORTS" + " ( " +
				BaseColumns._ID + " integer primary key autoincrement, " +
				"counter_id" + " integer," +
				"lastDate" + " integer," +
				"s_time" + " text," +
				"e_time" + " text," +
				"value" + " integer," +
				"active" + " integer," +
				"status" + " integer," +// Версия 2
				"value_b" + " integer," +// Версия 7
				"value_c" + " integer," +// Версия 7
				"value_d" + " integer" +// Версия 7
				" );");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
		// Для перехода с 1 на 2
		if (oldVer < 2) {
			// Each block has its own try, so a failed alter, such as for a column that already
			// exists, is logged and the next block still runs.
			try {
				db.execSQL("alter table " + "REPORTS" + " add column " +
						"status" + " integer" +
						";");
			} catch (SQLException e) {
				Log.e("DataBase", "Can't insert field into " + "REPORTS", e);
			}
		}
		// Для перехода с 2 на 3
		if (oldVer < 3) {
			try {
				db.execSQL("alter table " + "COUNTERS" + " add column " +
						"use_tc" + " integer" +
						";");
			} catch (SQLException e) {
				Log.e("DataBase", "Can't insert field into " + "COUNTERS", e);
			}
		}
		// Для перехода с 3 на 4
		if (oldVer < 4) {
			try {
				db.execSQL("alter table " + "COUNTERS" + " add column " +
						"c_type" + " integer" +
						";");
			} catch (SQLException e) {
				Log.e("DataBase", "Can't insert field into " + "COUNTERS", e);
			}
		}
		// Для перехода с 4 на 5
		if (oldVer < 5 ) {
			try {
				db.execSQL("alter table " + "COUNTERS" + " add column " +
						"code" + " text" +
						";");
			} catch (SQLException e) {
				Log.e("DataBase", "Can't insert field into " + "COUNTERS", e);
			}
		}

		// Для перехода на 7
		if (oldVer < 7 ) {
			// The three alters share one try, so if one fails the ones after it in this block are
			// skipped.
			try {
				db.execSQL("alter table " + "REPORTS" + " add column " +
						"value_b" + " integer" +
						";");
				db.execSQL("alter table " + "REPORTS" + " add column " +
						"value_c" + " integer" +
						";");
				db.execSQL("alter table " + "REPORTS" + " add column " +
						"value_d" + " integer" +
						";");
			} catch (SQLException e) {
				Log.e("DataBase", "Can't insert field into " + "COUNTERS", e);
			}
		}

		// Для перехода с 7 на 8
		if (oldVer < 8 ) {
			// As above, the three IP columns share one try.
			try {
				db.execSQL("alter table " + "COUNTERS" + " add column " +
						"use_ip" + " integer" +
						";");
				db.execSQL("alter table " + "COUNTERS" + " add column " +
						"ip_adr" + " text" +
						";");
				db.execSQL("alter table " + "COUNTERS" + " add column " +
						"ip_port" + " integer" +
						";");
			} catch (SQLException e) {
				Log.e("DataBase", "Can't insert field into " + "COUNTERS", e);
			}
		}
	}
}
