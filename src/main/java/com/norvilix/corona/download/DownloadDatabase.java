package com.norvilix.corona.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The download manager's products and its queue, kept in SQLite in the given folder so that an
 * unfinished queue is restored at the next start.
 */
public class DownloadDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "download.db";
	private static final String DOWNLOAD = "download";
	private static final String QUEUE = "queue";

	private final SQLiteDatabase db;

	public DownloadDatabase(Context context, String folder) {
		super(context, new File(folder, DB_NAME).getPath(), null, 1);
		db = getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// _acked: Lua has taken the downloaded product, which is then no longer listed
		db.execSQL("CREATE TABLE " + DOWNLOAD + " (_id INTEGER PRIMARY KEY, _percent INTEGER NOT NULL DEFAULT 0,"
				+ " _status INTEGER NOT NULL DEFAULT 0, _version TEXT, _isneedserver INTEGER NOT NULL DEFAULT 1,"
				+ " _url TEXT, _acked INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE " + QUEUE + " (_id INTEGER PRIMARY KEY, _order INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** A product with its URL; it replaces an earlier row of the product. */
	public void insertTask(Integer productId, String url) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("_isneedserver", 0);
		values.put("_url", url);
		db.insertWithOnConflict(DOWNLOAD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** A product whose URL the content server names; a product already there stays as it is. */
	public void insertTask(Integer productId) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		db.insertWithOnConflict(DOWNLOAD, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	private void update(Integer productId, ContentValues values) {
		db.update(DOWNLOAD, values, "_id = ?", new String[] { String.valueOf(productId) });
	}

	public void started(Integer productId, String version) {
		ContentValues values = new ContentValues();
		values.put("_status", DownloadStatus.DOWNLOADING);
		values.put("_version", version);
		update(productId, values);
	}

	public void successed(Integer productId) {
		ContentValues values = new ContentValues();
		values.put("_status", DownloadStatus.DOWNLOAD_SUCCESS);
		values.put("_percent", 100);
		update(productId, values);
	}

	public void erroroccured(Integer productId) {
		ContentValues values = new ContentValues();
		values.put("_status", DownloadStatus.NETWORK_ERROR);
		update(productId, values);
	}

	public void successedAck(Integer productId) {
		ContentValues values = new ContentValues();
		values.put("_acked", 1);
		update(productId, values);
	}

	public boolean isSuccessedProduct(Integer productId) {
		Cursor cursor = db.rawQuery("SELECT _id FROM " + DOWNLOAD + " WHERE _id = ? AND _status = ?",
				new String[] { String.valueOf(productId), String.valueOf(DownloadStatus.DOWNLOAD_SUCCESS) });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	public void deleteTask(Integer productId) {
		String[] args = new String[] { String.valueOf(productId) };
		db.delete(DOWNLOAD, "_id = ?", args);
		db.delete(QUEUE, "_id = ?", args);
	}

	public void initQueue() {
		db.delete(QUEUE, null, null);
	}

	public void insertQueue(Integer productId, int order) {
		ContentValues values = new ContentValues();
		values.put("_id", productId);
		values.put("_order", order);
		db.insertWithOnConflict(QUEUE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/** The products Lua has not yet taken. */
	public Cursor getDownloadData() {
		return db.rawQuery("SELECT _id, _percent, _status, _version, _isneedserver, _url FROM " + DOWNLOAD
				+ " WHERE _acked = 0", null);
	}

	public Cursor getQueueData() {
		return db.rawQuery("SELECT _id FROM " + QUEUE + " ORDER BY _order", null);
	}

	/** At start-up: downloads left running or in error wait to be started again. */
	public void resetTable() {
		ContentValues values = new ContentValues();
		values.put("_status", DownloadStatus.BEFORE_DOWNLOAD);
		db.update(DOWNLOAD, values, "_status <> ?", new String[] { String.valueOf(DownloadStatus.DOWNLOAD_SUCCESS) });
	}

	public void closeDB() {
		close();
	}
}
