/*
 * Holds one static writable database for the whole app; open must run before execSQL or rawQuery,
 * which otherwise dereference a null field.
 */
package com.selbenia.bb.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class SQLTemplate {

	private static SQLiteDatabase database;
	
	public static void open(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		SQLLiterHelper sqlLiterHelper = new SQLLiterHelper(context, name, factory, version);
		database = sqlLiterHelper.getWritableDatabase();
	}
	
	public static void execSQL(String sql) {
		database.execSQL(sql);
	}
	
	public static void execSQL(String sql, Object[] bindArgs) {
		database.execSQL(sql, bindArgs);
	}
	
	/**
	 * The returned Cursor belongs to the caller, who must close it.
	 */
	public static Cursor rawQuery(String sql, String[] selectionArgs) {
		return database.rawQuery(sql, selectionArgs);
	}
	
	public static void close() {
		// Does nothing if the database was never opened or is already closed.
		if (database!= null && database.isOpen()) {
			database.close();
		}
	}
}
