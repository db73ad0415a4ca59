/*
 * Stores app data in one SQLite file on external storage, bypassing the helper's own database.
 * Each public call opens a new connection through getConn, runs one statement or query, and closes
 * the cursor and connection in finally. Failures are swallowed and become false, null, an empty
 * collection or "[]". Construction runs init, which creates the sw_env key/value table and the
 * sw_queues table, so both exist before subclasses use them.
 */
package com.norledex.won.model;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.norledex.won.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class DB extends SQLiteOpenHelper {
	private static SQLiteDatabase sdb = null;
	/**
	 * Passed to the helper, but onCreate and onUpgrade are empty, so the version drives no schema
	 * change here.
	 */
	private static final int VERSION = 1;

	public DB(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		// Runs on every construction; if getConn yields no connection, query returns false and the
		// tables are silently not created.
		init();
	}

	public DB(Context context, String name, int version) {
		this(context, name, null, version);
	}

	public DB(Context context, String name) {
		this(context, name, VERSION);
	}

	public DB(Context context) {
		// getConn ignores the name, so every instance, whatever name it gets, reads and writes the
		// same external file.
		this(context, "SmartRuner");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
	}

	private void init() {
		query("CREATE TABLE IF NOT EXISTS sw_env (k VARCHAR PRIMARY KEY,v VARCHAR);");
		query("CREATE TABLE IF NOT EXISTS sw_queues (id VARCHAR PRIMARY KEY, title VARCHAR,content VARCHAR,type TINYINT,status TINYINT,time LONG);");
	}

	/**
	 * Quotes a value as an SQL string literal; null is written as the text 'null'.
	 */
	protected static String quote(String value) {
		// sqlEscapeString wraps the text in single quotes and doubles inner quotes, e.g. O'Neil
		// becomes 'O''Neil'.
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}

	// The database file lives on external storage, not in the helper's default location.
	private SQLiteDatabase getConn() {
		SQLiteDatabase sdb = null;
		try {
			// Both flags must be true; otherwise getConn returns null and every operation becomes
			// a no-op with its empty result.
			if (Config.permission_write && Config.permission_read) {
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String cardpath = Environment.getExternalStorageDirectory().getPath() + "/";
					File dir = new File(cardpath + "SoonWon/data");
					final File file = new File(dir.getPath() + "/db");
					if (!dir.exists()) {
						dir.mkdirs();
					}
					// A failed createNewFile is ignored; the existence check below decides whether
					// opening is tried.
					if (!file.exists()) {
						try {
							file.createNewFile();
						} catch (Exception e) {
						}
					}
					if (file.exists()) {
						// The caller owns this connection and must close it, as every method below
						// does in finally.
						sdb = SQLiteDatabase.openOrCreateDatabase(file, null);
						return sdb;
					}
				}
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Only this writing method is synchronized on the instance; it returns true when execSQL
	 * succeeds and false when there is no connection or the statement throws.
	 */
	public synchronized boolean query(String query) {
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			try {
				conn.execSQL(query);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
		}
		return false;
	}

	/**
	 * Returns the first column of the first row; on an empty result getString throws, which is
	 * caught, so a missing row yields null, as does a stored SQL NULL.
	 */
	public final String getOne(String sql) {
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			Cursor cur = null;
			try {
				cur = conn.rawQuery(sql, null);
				cur.moveToFirst();
				return cur.getString(0);
			} catch (Exception e) {
			} finally {
				try {
					// cur is still null if rawQuery threw; the resulting exception is caught here
					// so the connection is still closed.
					cur.close();
				} catch (Exception ex) {
				}
				try {
					conn.close();
				} catch (Exception ex) {
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Collects the first column of every row; if an error occurs partway, the rows read so far are
	 * still returned.
	 */
	public final ArrayList<String> getCols(String sql) {
		ArrayList<String> list = new ArrayList<String>();
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			Cursor cur = null;
			try {
				cur = conn.rawQuery(sql, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					list.add(cur.getString(0));
					cur.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	/**
	 * Maps column name to value for the first row only; a query with no rows gives an empty map,
	 * and a repeated column name keeps the last value.
	 */
	public final HashMap<String, String> getRows(String sql) {
		HashMap<String, String> list = new HashMap<String, String>();
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			Cursor cur = null;
			try {
				cur = conn.rawQuery(sql, null);
				cur.moveToFirst();
				if (!cur.isAfterLast()) {
					for (int i = 0; i < cur.getColumnCount(); i++) {
						list.put(cur.getColumnName(i), cur.getString(i));
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	/**
	 * One map per row, in cursor order; SQL NULL values are stored as null map values.
	 */
	public final ArrayList<HashMap<String, String>> select(String sql) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			Cursor cur = null;
			try {
				cur = conn.rawQuery(sql, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					HashMap<String, String> map = new HashMap<String, String>();
					for (int i = 0; i < cur.getColumnCount(); i++) {
						map.put(cur.getColumnName(i), cur.getString(i));
					}
					list.add(map);
					cur.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		return list;
	}

	// Always produces a JSON array; the flag is not consulted.
	public final String select(String sql, boolean isJson) {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			Cursor cur = null;
			try {
				cur = conn.rawQuery(sql, null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if (!cur.isFirst()) {
						sb.append(",");
					}
					sb.append("{");
					for (int i = 0; i < cur.getColumnCount(); i++) {
						if (i > 0) {
							sb.append(",");
						}
						// JSONObject.quote escapes names and values; String.valueOf turns SQL NULL
						// into the text "null", so a NULL v appears as "v":"null".
						sb.append(JSONObject.quote(cur.getColumnName(i)) + ":" + JSONObject.quote(String.valueOf(cur.getString(i))));
					}
					sb.append("}");
					cur.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Writes each sw_env row as a one-pair object keyed by its first column, e.g. rows (a,1),(b,2)
	 * give [{"a":"1"},{"b":"2"}].
	 */
	public final String selectEnvJson() {
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		SQLiteDatabase conn = getConn();
		if (conn != null) {
			Cursor cur = null;
			try {
				cur = conn.rawQuery("select * from sw_env", null);
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					if (!cur.isFirst()) {
						sb.append(",");
					}

					sb.append("{");
					sb.append(JSONObject.quote(String.valueOf(cur.getString(0))) + ":" + JSONObject.quote(String.valueOf(cur.getString(1))));
					sb.append("}");
					cur.moveToNext();
				}
			} catch (Exception e) {
			} finally {
				try {
					cur.close();
				} catch (Exception e) {
				}
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
		}
		sb.append("]");
		return sb.toString();
	}

	/**
	 * Lazily created by getInstance with the default name; the first caller's context is kept for
	 * the process.
	 */
	private static DB instance = null;

	public static DB getInstance(Context context) {
		if (instance == null) {
			instance = new DB(context);
		}
		return instance;
	}
}
