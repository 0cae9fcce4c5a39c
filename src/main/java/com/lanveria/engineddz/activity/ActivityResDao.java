/*
 * Keeps one row per downloaded activity resource, holding its version and save path keyed by
 * entity name, in the resdownload table. Each method opens the database through
 * ActivityResVersionDBHelper, runs a single statement and closes it again, so no connection is
 * held between calls.
 */
package com.lanveria.engineddz.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ActivityResDao {

	private ActivityResVersionDBHelper openHelper;

	public ActivityResDao(Context context) {
		openHelper = new ActivityResVersionDBHelper(context);
	}

	/**
	 * Removes every row whose entity_name matches; no row matching is not an error.
	 */
	public void deleteData(String resName) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.execSQL("delete from resdownload where entity_name =? ",
				new Object[] { resName });
		db.close();
	}

	/**
	 * The insert runs inside a transaction. If it throws, the exception is printed and swallowed,
	 * and the transaction ends without being marked successful, so nothing is written. No check is
	 * made for an existing row with the same name.
	 */
	public void insertData(ActivityResEntity entity) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("insert into resdownload(version, savepath, entity_name) values(?,?,?)",
							new Object[] { entity.getVersion(),
									entity.getSavePath(),
									entity.getEntityName() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

	public ActivityResEntity selectData(String resName) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		Cursor c = db.rawQuery("select version, entity_name, savepath from resdownload where entity_name=?",
						new String[] { resName });

		ActivityResEntity entity = null;
		// Reads only the first matching row and returns null when there is none. Columns are found
		// by name through the helper's constants, so the order in the select list does not matter.
		if (c != null && c.moveToFirst()) {
			entity = new ActivityResEntity();
			entity.setEntityName(c.getString(c.getColumnIndex(ActivityResVersionDBHelper.COL_RES_ENTITY_NAME)));
			entity.setSavePath(c.getString(c.getColumnIndex(ActivityResVersionDBHelper.COL_SAVE_RES_PATH)));
			entity.setVersion(c.getInt(c.getColumnIndex(ActivityResVersionDBHelper.COL_RES_VERSION)));
		}
		c.close();
		db.close();
		return entity;
	}

	/**
	 * Changes version and save path on every row with the entity's name; if no row matches,
	 * nothing is changed and no error is raised.
	 */
	public void updateData(ActivityResEntity entity) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update resdownload set version=?, savepath=? where entity_name=?",
							new Object[] { entity.getVersion(),
									entity.getSavePath(),
									entity.getEntityName() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		db.close();
	}

}
