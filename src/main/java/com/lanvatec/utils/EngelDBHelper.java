/*
 * Defines the commonapps schema and lets SQLiteOpenHelper create or upgrade the engelmenu.db file
 * the first time it is opened.
 */
package com.lanvatec.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class EngelDBHelper extends SQLiteOpenHelper {

  // Database fields
  public static final String TABLE_COMMON_APPS = "commonapps";
  public static final String COLUMN_ID = "_id";
  /**
   * Declared unique in the schema, so each package has at most one row.
   */
  public static final String COLUMN_PACKAGE = "package";
  public static final String COLUMN_ICON = "icon";
  public static final String COLUMN_USED = "used";

  private static final String DATABASE_NAME = "engelmenu.db";
  /**
   * Raising this value makes onUpgrade run on existing databases, which wipes the table.
   */
  private static final int DATABASE_VERSION = 1;

  // Database creation sql statement
  private static final String DATABASE_CREATE = "create table "
      + TABLE_COMMON_APPS + "(" + COLUMN_ID
      + " integer primary key autoincrement, " + COLUMN_PACKAGE
      + " text unique, " + COLUMN_ICON + " text, " + COLUMN_USED
      + " integer);";
  

  public EngelDBHelper(Context context) {
    super(context, DATABASE_NAME, null, DATABASE_VERSION);
  }

  /**
   * Called once, when the database file does not exist yet.
   */
  @Override
  public void onCreate(SQLiteDatabase database) {
    database.execSQL(DATABASE_CREATE);
  }

  /**
   * Drops and recreates the table, so every stored usage count is lost on an upgrade.
   */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    Log.w(EngelDBHelper.class.getName(),
        "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
    db.execSQL("DROP TABLE IF EXISTS " + TABLE_COMMON_APPS);
    onCreate(db);
  }

}
