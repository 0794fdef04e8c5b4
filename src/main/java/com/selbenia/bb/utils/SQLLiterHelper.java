/*
 * Defines the local SQLite schema: a baby table and a relation table, each keyed by a text id,
 * created when the database file is first made.
 */
package com.selbenia.bb.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SQLLiterHelper extends SQLiteOpenHelper {

	private String createBabySQL = "create table baby("
							+ "id text primary key,"
							+ "name text,"
							+ "sex integer,"
							+ "birthday text)";
	
	private String createRelationSQL = "create table relation("
									+ "id text primary key,"
									+ "uid text,"
									+ "name text,"
									+ "bid text,"
									+ "role text,"
									+ "owner integer,"
									+ "post integer,"
									+ "follow integer)";
	
	public SQLLiterHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(createBabySQL);
		db.execSQL(createRelationSQL);
	}

	/**
	 * Upgrading does nothing, so raising the version number leaves existing tables and columns as
	 * they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}

}
