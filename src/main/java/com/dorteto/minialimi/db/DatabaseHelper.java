/*
 * Creates the SQLite schema of three tables (messages, encoded icons keyed by an id, and message
 * groups) and, on an upgrade to version 6, adds the group unread counter column.
 */
package com.dorteto.minialimi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Each message row points to its group through groupid, which saveMessage fills with the
		// MINI_MSG_GROUP _id, and incomming is 1 for received messages.
		db.execSQL("CREATE TABLE MINI_MSG(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "title TEXT, content TEXT, time TEXT, unread BOOL, packagename TEXT, "
				+ "icon TEXT, appicon TEXT, date LONG, groupid INTEGER, "
				+ "incomming INTEGER, imgpath TEXT)");
		db.execSQL("CREATE TABLE MINI_MSG_IMAGE(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "img_id TEXT, icon TEXT, appicon TEXT)");
		db.execSQL("CREATE TABLE MINI_MSG_GROUP(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "groupname TEXT, groupcontent TEXT, packagename TEXT, date LONG, "
				+ "title TEXT, unread INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade whose target is exactly 6 changes anything. The ALTER is committed only
		// if execSQL returns normally, and endTransaction in finally runs on every path.
		if (newVersion == 6) {
			try {
				db.beginTransaction();
				db.execSQL("ALTER TABLE MINI_MSG_GROUP ADD COLUMN unread Integer DEFAULT 0");
				db.setTransactionSuccessful();
			} catch (IllegalStateException e) {
			} finally {
				db.endTransaction();
			}
		}
	}
}
