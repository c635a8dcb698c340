/*
 * Gives the app one shared access point to the message database. init builds it once with an open
 * helper, and getInstance returns null until init has run. Every public method is synchronized and
 * gets its handle from openDatabase, which opens the writable database on the first call and
 * counts calls so closeDatabase can close it when the count returns to zero. saveMessage finds or
 * creates a group row keyed by group name and package, refreshes its summary and unread counter,
 * and then inserts the message with that group's _id. Readers page through groups and messages and
 * hand back live cursors that the caller closes.
 */
package com.dorteto.minialimi.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public class MessageStore {
	/**
	 * Both are set together by the first init call only; later init calls keep the first helper.
	 */
	private static MessageStore instance = null;
	private static SQLiteOpenHelper helper = null;

	/**
	 * database is the handle opened when openCount went from 0 to 1, and openCount tracks
	 * openDatabase calls not yet matched by closeDatabase.
	 */
	private SQLiteDatabase database = null;
	private AtomicInteger openCount = new AtomicInteger();

	public static synchronized void init(SQLiteOpenHelper helper) {
		if (instance == null) {
			instance = new MessageStore();
			MessageStore.helper = helper;
		}
	}

	public static synchronized MessageStore getInstance() {
		MessageStore result = null;

		if (instance != null) {
			result = instance;
		}

		return result;
	}

	/**
	 * Every call raises the count, but only the call that takes it from 0 to 1 opens the database;
	 * later calls return the cached handle.
	 */
	public synchronized SQLiteDatabase openDatabase() {
		if (openCount.incrementAndGet() == 1) {
			database = helper.getWritableDatabase();
		}
		return database;
	}

	/**
	 * The handle is closed only once the count reaches zero, that is, after the last outstanding
	 * open has been matched.
	 */
	public synchronized void closeDatabase() {
		if (openCount.decrementAndGet() == 0) {
			database.close();
		}
	}
	
	/**
	 * Compresses the BitmapDrawable's bitmap to PNG bytes and returns them Base64-encoded. Any
	 * failure, such as a null drawable or one that is not a BitmapDrawable, yields the empty
	 * string.
	 */
	private String encodeDrawable(Drawable abd) {
		String result = "";
		try {
			Bitmap bitmap = ((BitmapDrawable) abd).getBitmap();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] imageBytes = baos.toByteArray();
			result = Base64.encodeToString(imageBytes, Base64.DEFAULT);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Returns the _id of the group the message was filed under. A result of 0 or less (-1 from a
	 * failed insert, or 0 after a caught error) means no message row was written.
	 */
	public synchronized long saveMessage(String title, String content,
			String time, boolean unread, String packagename,
			String icon, String appicon, long date,
			String groupname, int incomming, String imgpath, boolean keepOn) {
		long result = 0;

		// At 4000 or more rows, trimMessages deletes the rows whose dates fall after the newest
		// 2000, so the table shrinks back to about 2000 before this message is added.
		if (countMessages() >= 4000) {
			trimMessages();
		}
		Cursor cursor = null;
		String sqlString = "SELECT _id, unread FROM MINI_MSG_GROUP WHERE groupname=? AND packagename=?";
		SQLiteDatabase db = openDatabase();
		// String.valueOf keeps the bound arguments non-null; a null name is matched, and stored
		// below, as the text "null".
		cursor = db.rawQuery(sqlString, new String[] { String.valueOf(groupname), String.valueOf(packagename) });
		if (cursor != null) {
			// There is no group yet, so a new group row is inserted and its row id becomes result.
			// The unread counter starts at 1, or at 0 when keepOn is set.
			if (cursor.getCount() <= 0) {
				db = openDatabase();
				db.beginTransaction();
				try {
					ContentValues values = new ContentValues();
					values.put("groupname", String.valueOf(groupname));
					values.put("packagename", String.valueOf(packagename));
					values.put("groupcontent", content);
					values.put("date", date);
					values.put("title", title);
					if (keepOn == false) {
						values.put("unread", 1);
					} else {
						values.put("unread", 0);
					}
					result = db.insert("MINI_MSG_GROUP", null, values);
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			} else {
				// The group already exists, so result takes its _id and the row's summary fields
				// are overwritten with this message. The counter rises by one unless the title is
				// exactly "me"; for example, a stored 3 becomes 4. title must not be null on this
				// path, and keepOn is not consulted here.
				cursor.moveToFirst();
				result = cursor.getInt(0);
				int unreadcnt = cursor.getInt(1);
				if (result > 0) {
					db = openDatabase();
					db.beginTransaction();
					try {
						ContentValues values = new ContentValues();
						values.put("groupname", String.valueOf(groupname));
						values.put("packagename", String.valueOf(packagename));
						values.put("groupcontent", content);
						values.put("date", date);
						values.put("title", title);
						if (!title.equals("me")) {
							values.put("unread", unreadcnt + 1);
						} else {
							values.put("unread", unreadcnt);
						}
						String cond = "_id=?";
						String[] option = { result + "" };
						db.update("MINI_MSG_GROUP", values, cond, option);
						db.setTransactionSuccessful();
					} catch (SQLException e) {
					} finally {
						db.endTransaction();
					}
				}
			}
		}
		if (cursor != null)
			cursor.close();
		// The message is inserted only when result names a group, and result is stored as its
		// groupid. Every value except incomming is bound as text through String.valueOf, so unread
		// is stored as "true" or "false" and date as its decimal string.
		db = openDatabase();
		db.beginTransaction();
		try {
			if (result > 0) {
				sqlString = "INSERT INTO MINI_MSG VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, " + incomming + ", ?);";
				db.execSQL(sqlString, new Object[] { String.valueOf(title), String.valueOf(content),
						String.valueOf(time), String.valueOf(unread), String.valueOf(packagename),
						String.valueOf(icon), String.valueOf(appicon), String.valueOf(date),
						String.valueOf(result), String.valueOf(imgpath) });
			}
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}

		return result;
	}

	/**
	 * COUNT(date) counts only rows whose date is not NULL.
	 */
	public synchronized int countMessages() {
		int result = 0;

		Cursor cursor = null;
		SQLiteDatabase db = openDatabase();
		cursor = db.rawQuery("SELECT COUNT(date) FROM MINI_MSG", null);
		if (cursor.moveToFirst()) {
			result = cursor.getInt(0);
		}
		if (cursor != null)
			cursor.close();

		return result;
	}

	/**
	 * Counts the distinct titles among a group's received messages; a groupId of 0 or less returns
	 * 0 without querying.
	 */
	public synchronized int countDistinctTitles(int groupId) {
		int result = 0;
		if (groupId > 0) {
			SQLiteDatabase db = openDatabase();
			String sqlString = "SELECT COUNT(DISTINCT title) FROM MINI_MSG where groupid=" + groupId
					+ " AND incomming=1";
			Cursor cursor = db.rawQuery(sqlString, null);

			if (cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * The cursor only supplies the row count n for "LIMIT 2000, n", which skips the 2000 newest
	 * dates and selects the rest. With 4100 rows, the 2100 older dates are matched and rows
	 * carrying those dates are deleted.
	 */
	public synchronized void trimMessages() {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		try {
			Cursor cursor = db.rawQuery("SELECT date FROM MINI_MSG", null);
			String sqlString = "DELETE FROM MINI_MSG WHERE date IN (SELECT date FROM MINI_MSG ORDER BY date DESC LIMIT 2000, "
					+ (cursor.getCount()) + ")";
			db.execSQL(sqlString);
			db.setTransactionSuccessful();
			cursor.close();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes a group's messages and then the group row in one transaction, so an SQLException in
	 * either statement rolls back both.
	 */
	public synchronized void deleteGroup(int groupId) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		try {
			db.execSQL("DELETE FROM MINI_MSG WHERE groupid=" + groupId);
			db.execSQL("DELETE FROM MINI_MSG_GROUP WHERE _id=" + groupId);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Before emptying all three tables, writes false into the default shared preferences under
	 * every stored group name. That commit is separate from the database transaction and stays
	 * even if the deletes roll back.
	 */
	public synchronized void clearAll(Context context) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		try {
			String sqlString = "SELECT groupname FROM MINI_MSG_GROUP";
			Cursor cursor = db.rawQuery(sqlString, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
					SharedPreferences.Editor prefsEditor = preferences.edit();
					do {
						prefsEditor.putBoolean(cursor.getString(0), false);
					} while (cursor.moveToNext());
					prefsEditor.commit();
				}
				cursor.close();
			}
			db.execSQL("DELETE FROM MINI_MSG");
			db.execSQL("DELETE FROM MINI_MSG_IMAGE");
			db.execSQL("DELETE FROM MINI_MSG_GROUP");
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the 20 newest received messages across all groups, with all columns.
	 */
	public synchronized Cursor getRecentIncoming() {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String sqlString = "SELECT * FROM MINI_MSG WHERE incomming=1 ORDER BY date DESC LIMIT " + 20;
			cursor = db.rawQuery(sqlString, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * Returns the empty string when no group has this _id.
	 */
	public synchronized String getGroupName(int groupId) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		String result = "";
		try {
			String sqlString = "SELECT groupname FROM MINI_MSG_GROUP WHERE _id=" + groupId;
			cursor = db.rawQuery(sqlString, null);
			db.setTransactionSuccessful();
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		if (cursor != null)
			cursor.close();
		return result;
	}

	/**
	 * Resets the group's unread counter to 0, and returns true only when a row with that _id was
	 * updated.
	 */
	public synchronized boolean markGroupRead(int groupId) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		boolean result = false;
		int update = 0;
		try {
			ContentValues values = new ContentValues();
			values.put("unread", 0);
			String cond = "_id=?";
			String[] option = { groupId + "" };
			update = db.update("MINI_MSG_GROUP", values, cond, option);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			result = false;
		} finally {
			db.endTransaction();
		}
		if (update > 0)
			result = true;

		return result;
	}

	/**
	 * Page 0 gives LIMIT 15 OFFSET 0. Any other page value n is used as both limit and offset, so
	 * page 15 returns the 16th to 30th newest groups.
	 */
	public synchronized Cursor getGroups(int page) {
		SQLiteDatabase db = openDatabase();
		int offset = page == 0 ? 0 : page;
		int limit = page == 0 ? 15 : page;
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String sqlString = "SELECT * FROM MINI_MSG_GROUP ORDER BY date DESC LIMIT " + limit + " OFFSET " + offset;
			cursor = db.rawQuery(sqlString, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	public synchronized Cursor getAllGroups() {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String sqlString = "SELECT * FROM MINI_MSG_GROUP ORDER BY date DESC";
			cursor = db.rawQuery(sqlString, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * Joins the title and content of the group's newest message with "/". An empty group yields
	 * just "/", and a NULL column shows as "null".
	 */
	public synchronized String getLastMessage(int groupId) {
		SQLiteDatabase db = openDatabase();
		String getTitle = "";
		String getContent = "";
		db.beginTransaction();
		try {
			String sqlString = "SELECT title, content FROM MINI_MSG WHERE groupid = " + groupId
					+ " ORDER BY date DESC LIMIT 1";
			Cursor cursor = db.rawQuery(sqlString, null);
			if (cursor != null && cursor.moveToFirst()) {
				getTitle = cursor.getString(0);
				getContent = cursor.getString(1);
			}
			if (cursor != null)
				cursor.close();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return getTitle + "/" + getContent;
	}

	public synchronized Cursor getMessages(int page, int groupId) {
		// page 0 loads the newest 50 rows, later pages grow as 100 * 2^(page-1)
		int limit = page <= 0 ? 0 : (int) Math.pow(2, page - 1) * 100;
		// Each page starts where the previous one ended: page 1 gives LIMIT 100 OFFSET 50, page 3
		// gives LIMIT 400 OFFSET 350. Page 0 or less gives LIMIT 50 OFFSET 0.
		int offset = limit == 0 ? 0 : limit - 50;
		limit = limit == 0 ? 50 : limit;
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		Cursor cursor = null;
		try {
			String sqlString = "SELECT title, content, time, packagename, date, groupid, incomming," + "imgpath FROM "
					+ "MINI_MSG WHERE groupid = " + groupId + " ORDER BY date DESC LIMIT " + limit + " OFFSET "
					+ offset;
			cursor = db.rawQuery(sqlString, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return cursor;
	}

	/**
	 * Unlike most readers here, this one runs outside a transaction; the cursor holds both encoded
	 * icons for the id and is empty if none is stored.
	 */
	public synchronized Cursor getImageIcons(String id) {
		SQLiteDatabase db = openDatabase();
		Cursor cursor = null;
		try {
			String sqlString = "SELECT icon, appicon FROM MINI_MSG_IMAGE WHERE img_id=?";
			cursor = db.rawQuery(sqlString, new String[] { String.valueOf(id) });
		} catch (SQLException e) {
		}
		return cursor;
	}

	/**
	 * Returns the empty string when no image row exists for the id.
	 */
	public synchronized String getIcon(String id) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		String result = "";
		try {
			String sqlString = "SELECT icon FROM MINI_MSG_IMAGE WHERE img_id=?";
			Cursor cursor = db.rawQuery(sqlString, new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
			if (cursor != null)
				cursor.close();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Returns null rather than the empty string when there is no row or when an SQLException or
	 * IllegalStateException is caught. The early returns still pass through endTransaction in
	 * finally.
	 */
	public synchronized String getAppIcon(String id) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		String result = "";
		try {
			String sqlString = "SELECT appicon FROM MINI_MSG_IMAGE WHERE img_id=?";
			Cursor cursor = db.rawQuery(sqlString, new String[] { String.valueOf(id) });
			db.setTransactionSuccessful();
			if (cursor == null) {
				return null;
			}
			if (cursor.moveToFirst() == false) {
				cursor.close();
				return null;
			}
			result = cursor.getString(0);
			cursor.close();
		} catch (SQLException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		} finally {
			db.endTransaction();
		}

		return result;
	}

	/**
	 * Stores Base64 PNG icons under the id title. An existing row is overwritten only when
	 * forceUpdate is true; otherwise the first stored icons stay.
	 */
	public synchronized void saveImage(String title, Drawable icon, Drawable appicon, boolean forceUpdate) {
		String sqlString = "SELECT icon FROM MINI_MSG_IMAGE WHERE img_id=?";
		SQLiteDatabase db = openDatabase();
		Cursor cursor = db.rawQuery(sqlString, new String[] { String.valueOf(title) });
		if (cursor.getCount() <= 0) {
			db = openDatabase();
			db.beginTransaction();
			try {
				sqlString = "INSERT INTO MINI_MSG_IMAGE VALUES(null, ?, ?, ?);";
				db.execSQL(sqlString, new Object[] { String.valueOf(title), encodeDrawable(icon),
						encodeDrawable(appicon) });
				db.setTransactionSuccessful();
			} catch (SQLException e) {
			} finally {
				db.endTransaction();
			}
		} else {
			if (forceUpdate == true) {
				db = openDatabase();
				db.beginTransaction();
				try {
					sqlString = "UPDATE MINI_MSG_IMAGE SET icon = ?, appicon =? WHERE img_id=?";
					db.execSQL(sqlString, new Object[] { encodeDrawable(icon), encodeDrawable(appicon),
							String.valueOf(title) });
					db.setTransactionSuccessful();
				} catch (SQLException e) {
				} finally {
					db.endTransaction();
				}
			}
		}
		cursor.close();
	}

	/**
	 * Returns the image paths of the group's messages whose content is one of two fixed texts and
	 * whose imgpath is non-empty, newest first; a NULL imgpath fails the != test and is left out.
	 */
	public synchronized Cursor getImagePaths(int group_id) {
		SQLiteDatabase db = openDatabase();
		db.beginTransaction();
		Cursor result = null;
		try {
			String sqlString = "SELECT imgpath FROM MINI_MSG where "
					+ "(content='사진' OR content='사진을 보냈습니다.') AND groupid=" + group_id
					+ " AND imgpath != '' ORDER BY date DESC";
			result = db.rawQuery(sqlString, null);
			db.setTransactionSuccessful();
		} catch (SQLException e) {
		} finally {
			db.endTransaction();
		}
		return result;
	}
}
