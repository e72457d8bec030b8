/*
 * Keeps the app's SQLite data behind one process-wide instance: download records in TB_FILE_INFO,
 * visited URLs in url_history and ordered bookmarks in bookmark. The constructor opens the
 * database through OpenHelper and compiles the download statements once, and insertItem,
 * updateItem and deleteItem rebind and reuse them. History and bookmark methods build their
 * queries per call from the column name constants. Failures in the download methods are logged or
 * swallowed and surface as default return values.
 */
package zendenia.tubemate.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.valrolin.util.Logger;
import com.valrolin.util.PrefsHelper;

import zendenia.tubemate.v2.model.HistoryItem;

import java.util.ArrayList;
import java.util.List;

public class AppDatabase {

	private static AppDatabase instance;
	
	/**
	 * synchronized so that two threads cannot build two instances. Only the application context of
	 * the first caller is kept.
	 */
	public synchronized static AppDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new AppDatabase(context);
		}
		return instance;
	}
	
	private SQLiteDatabase db;
	private Context context;
	private SQLiteStatement insertStmt;
	private SQLiteStatement updateSizeStmt;
	private SQLiteStatement updatePathStmt;
	private SQLiteStatement updateThumbStmt;
	private SQLiteStatement deleteStmt;
	
	/**
	 * History size limit, read once from preference w.hmax, 100 by default.
	 */
	private int maxHistory;

	private AppDatabase(Context context) {
		this.context = context.getApplicationContext();
		maxHistory = PrefsHelper.currentInstance().getInt("w.hmax", 100);
		
		try {
			OpenHelper openHelper = new OpenHelper(this.context);
			this.db = openHelper.getWritableDatabase();

			// filename is always written empty, and the full path goes in path. The eight
			// placeholders take id, path, total_size, site, vid, fmt, img_url and c_date in that
			// order.
			insertStmt = db.compileStatement("INSERT into TB_FILE_INFO\t(id, filename, path, total_size, site, vid, fmt,  img_url, c_date ) values (?, '', ?, ?, ?, ?, ?, ?, ?)");
			updateSizeStmt = db.compileStatement("UPDATE TB_FILE_INFO SET total_size = ? WHERE id = ?");
			updatePathStmt = db.compileStatement("UPDATE TB_FILE_INFO SET path = ? WHERE id = ?");
			updateThumbStmt = db.compileStatement("UPDATE TB_FILE_INFO SET img_url = ? WHERE id = ?");
			deleteStmt = db.compileStatement("DELETE FROM TB_FILE_INFO WHERE id = ?");
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	private static class OpenHelper extends SQLiteOpenHelper {

		OpenHelper(Context ctx) {
			// Version 9. A file with a lower stored version is passed to onUpgrade.
			super(ctx, "tubemate.db", null, 9);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A fresh install gets all three tables here, so onUpgrade only runs for older files.
			db.execSQL("CREATE TABLE IF NOT EXISTS TB_FILE_INFO " +
					"(id INTEGER PRIMARY KEY, " +
					"filename TEXT NOT NULL, " +
					"path TEXT NOT NULL, " +
					"total_size INTEGER, " +
					"site INTEGER, " +
					"vid TEXT, " +
					"fmt INTEGER, " +
					"img_url TEXT, " +
					"c_date DATETIME DEFAULT CURRENT_TIMESTAMP )");
			db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE_NAME + " (" +
					_ID + " INTEGER PRIMARY KEY," +
					URL + " TEXT," +
					TITLE + " TEXT," +
					TIMESTAMP + " INTEGER" +
					")");
			db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY,url TEXT UNIQUE,title TEXT,item_order INTEGER)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (oldVersion == 1) {
				upgradeFromV1(db);
			}
			if (oldVersion < 7) {
				db.execSQL("CREATE TABLE IF NOT EXISTS " + HISTORY_TABLE_NAME + " (" +
						_ID + " INTEGER PRIMARY KEY," +
						URL + " TEXT," +
						TITLE + " TEXT," +
						TIMESTAMP + " INTEGER" +
						")");
			}
			if (oldVersion < 9) {
				db.execSQL("CREATE TABLE IF NOT EXISTS bookmark (_id INTEGER PRIMARY KEY,url TEXT UNIQUE,title TEXT,item_order INTEGER)");
			}
		}
	}

	/**
	 * Adds site and img_url, renames vid mp3 to local, sets site to 1 for remote rows and 0 for
	 * local rows, and blanks filename. Under SQL comparison rules, rows with a NULL vid match
	 * neither site update and keep site NULL. Failures are logged and not rethrown, so onUpgrade
	 * goes on.
	 */
	public static void upgradeFromV1(SQLiteDatabase db) {
		try {
			db.execSQL("ALTER TABLE TB_FILE_INFO ADD COLUMN site INTEGER");
			db.execSQL("ALTER TABLE TB_FILE_INFO ADD COLUMN img_url TEXT");
			db.execSQL("UPDATE TB_FILE_INFO SET vid='local' where vid  = 'mp3'");
			db.execSQL("UPDATE TB_FILE_INFO SET site=1 where vid !=  'local'");
			db.execSQL("UPDATE TB_FILE_INFO SET site=0 where vid =  'local'");
			db.execSQL("UPDATE TB_FILE_INFO SET filename=''");
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	/**
	 * vid is NULL for type 0 or when there is no URL, and format is stored in img_url. Returns the
	 * new row id, or 0 if binding or the insert throws.
	 */
	public long insertItem(DownloadItem dif) {
		long result = 0;
		try {
			int index = 1;
			insertStmt.bindLong(index++, dif.id);

			insertStmt.bindString(index++, dif.getFullPath());
			insertStmt.bindLong(index++, dif.size);
			insertStmt.bindLong(index++, dif.type);
			if (dif.type == 0 || dif.url == null)
				insertStmt.bindNull(index++);
			else
				insertStmt.bindString(index++, dif.url);

			insertStmt.bindLong(index++, dif.quality);

			if (dif.format != null) {
				insertStmt.bindString(index++, dif.format);
			}
			else {
				insertStmt.bindNull(index++);
			}

			if (dif.date != null) {
				insertStmt.bindString(index++, dif.date);
			}
			else {
				insertStmt.bindNull(index++);
			}

			result = insertStmt.executeInsert();
		} catch (Exception e) {
			Logger.logError(e);
		}
		return result;
	}


	/**
	 * column 2 updates the size, 1 the path, and 4 img_url from dif.format. Other values do
	 * nothing.
	 */
	public void updateItem(DownloadItem dif, int column) {
		try {
			int index = 1;
			switch (column) {
				case 2:
					updateSizeStmt.bindLong(index++, dif.size);
					updateSizeStmt.bindLong(index++, dif.id);
					updateSizeStmt.execute();
					break;
				case 1:
					updatePathStmt.bindString(index++, dif.getFullPath());
					updatePathStmt.bindLong(index++, dif.id);
					updatePathStmt.execute();
					break;
				case 4:
					if (dif.format != null) {
						updateThumbStmt.bindString(index++, dif.format);
					}
					else {
						updateThumbStmt.bindNull(index++);
					}
					updateThumbStmt.bindLong(index++, dif.id);
					updateThumbStmt.execute();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			Logger.logError(e);
		}
	}

	public long deleteItem(long id) {
		long result = -1;
		try {
			int index = 1;
			deleteStmt.bindLong(index++, id);
			result = deleteStmt.executeInsert();
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * MAX(id) is NULL on an empty table, and getInt reads that as 0. An empty table or any error
	 * therefore gives 135000; otherwise the result is the current highest id.
	 */
	public int getMaxId() {
		int newId;
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT MAX(id) FROM TB_FILE_INFO", null);
			newId = c.moveToFirst() &&  c.getInt(0) != 0 ? c.getInt(0) : 135000;
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			if (c != null && !c.isClosed()) {
				c.close();
			}
			newId = 135000;
        }
		return newId;
	}

	/**
	 * Appends to the caller's list without clearing it. orderBy is a raw ORDER BY clause, and null
	 * leaves rows in storage order. A vid of local is read back as a null URL. On error the method
	 * returns with whatever rows were already added.
	 */
	public void loadItems(ArrayList<DownloadItem> downloaded, String orderBy) {
		Cursor cursor = null;
		String[] selectItem = {"id", "path", "total_size", "site", "vid", "fmt", "img_url", "c_date"};
		try {
			cursor = db.query("TB_FILE_INFO", selectItem, null, null, null, null, orderBy);
			DownloadItem dif;
			if (cursor.moveToFirst()) {
				do {
					dif = new DownloadItem();
					dif.id = cursor.getInt(0);
					dif.setPath(cursor.getString(1));
					dif.size = cursor.getLong(2);
					dif.type = cursor.getInt(3);
					dif.url = cursor.getString(4);
					if ("local".equals(dif.url)) {
						dif.url = null;
					}
					dif.quality = cursor.getInt(5);
					dif.format = cursor.getString(6);
					dif.date = cursor.getString(7);
					downloaded.add(dif);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		} catch (Exception e) {
			return;
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}
	}

	public static final String HISTORY_TABLE_NAME = "url_history";

	/**
	 * A text column containing the title of the web page found for the history item.
	 */
	public static final String TITLE = "title";

	/**
	 * An integer column containing the date and time the web page at this
	 * history item's URL was most recently loaded, in milliseconds since
	 * January 1, 1970.
	 */
	public static final String TIMESTAMP = "timestamp";

	/**
	 * A primary key column.
	 */
	public static final String _ID = "_id";

	/**
	 * The table name for the bookmarks.
	 */
	public static final String BOOKMARK_TABLE_NAME = "bookmark";

	public static final String URL = "url";

	/**
	 * Returns -1 for a null URL or one equal to the newest entry, so reloading a page adds
	 * nothing. When more than maxHistory rows exist, only the single oldest is deleted before the
	 * insert, so the count settles at maxHistory + 1. With 100, 101 rows drop to 100 and then
	 * return to 101.
	 */
	public long addHistory(String url, String title) {
		if (url == null) return -1;

		String[] selection = new String[] {_ID, URL, TITLE, TIMESTAMP};

		Cursor c  = db.query(HISTORY_TABLE_NAME, selection, null, null, null, null, "timestamp DESC");

		int size = c.getCount();
		if (size > 0) {

			c.moveToPosition(0);
			final String newest = c.getString(c.getColumnIndexOrThrow(URL));
			if (url.equals(newest)) return -1;

			int end = maxHistory;
			if (size > end) {
				end = size - 1;
				c.moveToPosition(end);
				deleteHistory(c.getLong(c.getColumnIndexOrThrow(_ID)));
			}
		}

		try {
			c.close();
		} catch (Exception e) {
			// continue
		}

		ContentValues values = new ContentValues();

		values.put(URL, url);
		values.put(TITLE, title);
		values.put(TIMESTAMP, System.currentTimeMillis());

		return db.insert(HISTORY_TABLE_NAME, null, values);
	}

	/**
	 * Newest first. The caller owns the cursor and must close it.
	 */
	public Cursor getHistory() {
		String[] selection = new String[] {_ID, URL, TITLE, TIMESTAMP};
		return db.query(HISTORY_TABLE_NAME, selection, null, null, null, null, "timestamp DESC");
	}

	public void deleteHistory(long id) {
		String where = _ID + " = ?";
		String[] args = new String[] {Long.toString(id)};
		db.delete(HISTORY_TABLE_NAME, where, args);
	}

	public int clearHistory() {
		return db.delete(HISTORY_TABLE_NAME, null, null);
	}

	public static final String ORDER = "item_order";

	/**
	 * url is UNIQUE, so adding a saved URL again fails and insert returns -1.
	 */
	public long addBookmark(String url, String title, int order) {
		ContentValues values = new ContentValues();
		values.put(URL, url);
		values.put(TITLE, title);
		values.put(ORDER, order);
		return db.insert(BOOKMARK_TABLE_NAME, null, values);
	}

	/**
	 * Sorted by item_order, and each item gets the site icon for its URL.
	 */
	public List<HistoryItem> getBookmarks() {
		List<HistoryItem> bookmarks = new ArrayList<HistoryItem>();
		final Cursor c = db.query(BOOKMARK_TABLE_NAME, new String[] {_ID, TITLE, URL}, null, null, null, null, ORDER);

		if (c.moveToFirst()) {
			do {
				final String title = c.getString(1);
				final String url = c.getString(2);
				bookmarks.add(new HistoryItem(c.getLong(0), title, url, Sites.getSiteIcon(url)));
			} while (c.moveToNext());
		}
		return bookmarks;
	}

	public void deleteBookmark(long id) {
		final String where = _ID + " = ?";
		final String[] args = new String[] {Long.toString(id)};
		db.delete(BOOKMARK_TABLE_NAME, where, args);
	}

	/**
	 * Writes each row's list index as its order, from pos to the end of the list. With pos 2 in
	 * five items, only rows 2, 3 and 4 are renumbered.
	 */
	public void updateBookmarkOrder(List<HistoryItem> items, int pos) {
		for (int i = pos; i < items.size(); i++) {
			final ContentValues values = new ContentValues();
			values.put(ORDER, i);
			final String where = _ID + " = ?";
			final String[] args = new String[] {Long.toString(items.get(i).rowId)};
			db.update(BOOKMARK_TABLE_NAME, values, where, args);
		}
	}
}
