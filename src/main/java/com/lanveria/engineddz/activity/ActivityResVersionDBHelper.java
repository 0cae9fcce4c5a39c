/*
 * Defines the SQLite file and schema behind ActivityResDao: a single resdownload table whose
 * column names are exported as constants, so that queries and cursor lookups use the same names.
 */
package com.lanveria.engineddz.activity;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ActivityResVersionDBHelper extends SQLiteOpenHelper {

	public static final String DB_NAME = "activity_res_version_control.db";
	public static final String DB_TABLE_NAME = "resdownload";
	public static final String COL_RES_VERSION = "version";
	public static final String COL_SAVE_RES_PATH = "savepath";
	public static final String COL_RES_ENTITY_NAME = "entity_name";
	public static final String COL_ID = "_id";
	/**
	 * Raising this number makes onUpgrade run on the next open.
	 */
	private static final int DB_VERSION = 1;

	public ActivityResVersionDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS resdownload (_id integer primary key autoincrement, savepath varchar(255), entity_name varchar(255), version INTEGER)");
	}

	/**
	 * Any version change drops the table and recreates it empty, which discards every stored
	 * resource row.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS resdownload");
		onCreate(db);
	}

}
