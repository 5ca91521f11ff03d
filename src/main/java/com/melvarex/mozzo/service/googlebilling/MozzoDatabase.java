/*
 * Keeps one process-wide writable SQLite database, opened by init, through which every statement
 * runs. init must run before any other method, since each one uses the static writer; later init
 * calls do nothing, whatever context they pass. createTable, insert, delete and update all run the
 * given SQL text unchanged.
 */
package com.melvarex.mozzo.service.googlebilling;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MozzoDatabase {
	
	private static final int DATABASE_VERSION = 6;

	private static DatabaseHelper databaseHelper = null;
	private static SQLiteDatabase dbWriter = null;
	private static String DATABASE_NAME = "ContentStore.db";

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			// Create the table for the Google Play InAppBilling
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_Favoris (ContentID TEXT, PageNum INT, Description TEXT, Date DATE DEFAULT CURRENT_DATE)");
			db.execSQL("CREATE TABLE IF NOT EXISTS FCCS_FileInfos (ContentID TEXT, MZDate TEXT, IADate TEXT)");
		}

		/**
		 * Raising DATABASE_VERSION drops and rebuilds only MozzoGGLContent, losing its rows;
		 * FCCS_Favoris and FCCS_FileInfos keep their data.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS MozzoGGLContent");
			db.execSQL("CREATE TABLE IF NOT EXISTS MozzoGGLContent (ContentID TEXT PRIMARY KEY, State INT, OrderId TEXT)");

		}
	}
	
	public static void init(Context context)
	{
		if (databaseHelper == null)
		{
			databaseHelper = new DatabaseHelper(context);
			dbWriter = databaseHelper.getWritableDatabase();
		}
	}
	
	public static void createTable(String requestSQL)
	{
		dbWriter.execSQL(requestSQL);
	}
	
	public static void insert(String requestSQL)
	{
		dbWriter.execSQL(requestSQL);
	}
	
	public static void delete(String requestSQL)
	{
		dbWriter.execSQL(requestSQL);
	}
	
	public static void update(String requestSQL)
	{
		dbWriter.execSQL(requestSQL);
	}

	/**
	 * With oneResultOnly, exactly one row is required: a query that matches 0 or 2 rows closes its
	 * cursor and returns null. Without that flag the cursor is returned even when it is empty. Any
	 * exception also yields null. A returned cursor belongs to the caller, who must close it.
	 */
	public static Cursor selectIfExists(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, boolean oneResultOnly) {
		try {
			Cursor cursor = dbWriter.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);

			boolean wasSuccessful = false;
			if (oneResultOnly) {
				if (cursor.getCount() == 1) {
					wasSuccessful = true;
				}
			} else {
				wasSuccessful = true;
			}

			if (!wasSuccessful && cursor != null)
				cursor.close();

			return (wasSuccessful) ? cursor : null;
		} catch (Exception e) {
			// Catch possible query error
			return null;
		}
	}

}
