package com.jalvetor.framework.db;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.jalvetor.framework.NWProperty;
import com.jalvetor.framework.log4j.NWLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's SQLite database, the file NWProperty.Storage.FILE_DB under PATH_DB. When the file is
 * made it gets TB_KEYWORD (NWKeyword) and the tables of the scheme file FILE_SCHEME under PATH_DB,
 * if there is one: its statements, separated by ";", make the tables the app fills
 * (AsyncBulkInsertLoader). One instance is kept per application.
 */
public class DBAdapter {
	private static final int DB_VERSION = 1;
	private static volatile DBAdapter instance = null;
	private static Context preCtx;

	private final DBHelper helper;
	private SQLiteDatabase db;

	private DBAdapter(Context ctx) {
		this.helper = new DBHelper(ctx);
	}

	public static DBAdapter getInstance(Context ctx) {
		Context app = ctx.getApplicationContext();
		if (instance == null || preCtx != app) {
			synchronized (DBAdapter.class) {
				if (instance == null || preCtx != app) {
					preCtx = app;
					instance = new DBAdapter(app);
				}
			}
		}
		return instance;
	}

	/**
	 * Opens (and on first use creates) the database; returns this for chained calls.
	 */
	public DBAdapter open() {
		db = helper.getWritableDatabase();
		return this;
	}

	/**
	 * Rows of the query as {"LIST":[{column: value, ...}, ...]}, every value as text.
	 */
	public JSONObject selectCursorToJSON(String sql) throws JSONException {
		JSONArray list = new JSONArray();
		Cursor cursor = db.rawQuery(sql, null);
		try {
			while (cursor.moveToNext()) {
				JSONObject row = new JSONObject();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				list.put(row);
			}
		} finally {
			cursor.close();
		}
		return new JSONObject().put("LIST", list);
	}

	/**
	 * Runs one statement that returns no rows; false when SQLite refuses it.
	 */
	public boolean execute(String sql) {
		try {
			db.execSQL(sql);
			return true;
		} catch (SQLException e) {
			NWLog.e("execute : " + sql, e);
			return false;
		}
	}

	/**
	 * Deletes every row of the table and returns how many there were.
	 */
	public int delete(String table) {
		return db.delete(table, "1", null);
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	@SuppressWarnings("deprecation")
	public DatabaseUtils.InsertHelper InsertHelper(String table) {
		return new DatabaseUtils.InsertHelper(db, table);
	}

	private static class DBHelper extends SQLiteOpenHelper {

		DBHelper(Context ctx) {
			super(ctx, new File(NWProperty.Storage.PATH_DB, NWProperty.Storage.FILE_DB).getPath(), null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE TB_KEYWORD (GBN TEXT, KEYWORD TEXT, DT TEXT)");
			File scheme = new File(NWProperty.Storage.PATH_DB, NWProperty.Storage.FILE_SCHEME);
			if (scheme.isFile()) {
				for (String sql : readText(scheme).split(";")) {
					if (sql.trim().length() > 0) {
						db.execSQL(sql);
					}
				}
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		private static String readText(File file) {
			StringBuilder sb = new StringBuilder();
			try {
				BufferedReader reader = new BufferedReader(new FileReader(file));
				try {
					String line;
					while ((line = reader.readLine()) != null) {
						sb.append(line).append("\n");
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				throw new SQLException("can not read " + file, e);
			}
			return sb.toString();
		}
	}
}
