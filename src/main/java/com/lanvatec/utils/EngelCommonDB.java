/*
 * Counts how often each app package is used, in the commonapps table defined by EngelDBHelper.
 * open must run before any other method, since every query goes through the database it sets, and
 * close releases it. updateCommonApps does the counting: it inserts a count of 1 for a new package
 * or adds 1 to an existing one. getMostUsedApps reads the rows back ordered by that count.
 */
package com.lanvatec.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EngelCommonDB {

  // Database fields
  private SQLiteDatabase database;
  private EngelDBHelper dbHelper;
  /**
   * Columns fetched by every query. cursorToCommonApps copies id, package and icon from them, but
   * not the used count.
   */
  private String[] allColumns = { EngelDBHelper.COLUMN_ID,
		  EngelDBHelper.COLUMN_PACKAGE, EngelDBHelper.COLUMN_USED , EngelDBHelper.COLUMN_ICON};

  public EngelCommonDB(Context context) {
    dbHelper = new EngelDBHelper(context);
  }

  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  public void close() {
    dbHelper.close();
  }

  /**
   * Inserts the row with used = 1 and reads it back by its new id. The package must not be stored
   * yet, because the package column is unique; updateCommonApps checks hasPackage before calling
   * this.
   */
  public CommonApps createCommonApps(String package_name, String icon) {
    ContentValues values = new ContentValues();
    values.put(EngelDBHelper.COLUMN_PACKAGE, package_name);
    values.put(EngelDBHelper.COLUMN_ICON, icon);
    values.put(EngelDBHelper.COLUMN_USED, 1);
    long insertId = database.insert(EngelDBHelper.TABLE_COMMON_APPS, null,
        values);
    Cursor cursor = database.query(EngelDBHelper.TABLE_COMMON_APPS,
        allColumns, EngelDBHelper.COLUMN_ID + " = " + insertId, null,
        null, null, null);
    cursor.moveToFirst();
    CommonApps newCommonApps = cursorToCommonApps(cursor);
    cursor.close();
    return newCommonApps;
  }

  /**
   * Deletes by package name using a bound argument, and changes nothing if the package is absent.
   */
  public void deleteCommonApps(String package_name) {
	  
	  database.delete(EngelDBHelper.TABLE_COMMON_APPS, EngelDBHelper.COLUMN_PACKAGE
            + " = ?", new String[]{String.valueOf(package_name)});
  }
  
  public void deleteCommonApps(CommonApps commonApps) {
    long id = commonApps.getId();
    System.out.println("CommonApps deleted with id: " + id);
    database.delete(EngelDBHelper.TABLE_COMMON_APPS, EngelDBHelper.COLUMN_ID
        + " = " + id, null);
  }
  
  /**
   * True when a row has this package; the unique column allows at most one.
   */
  public boolean hasPackage(String package_name){
	  Cursor cursor = database.query(EngelDBHelper.TABLE_COMMON_APPS,
		        allColumns, EngelDBHelper.COLUMN_PACKAGE + " = ?", new String[]{String.valueOf(package_name)},
		        null, null, null);
	  boolean has = cursor.getCount()>0;
	  if(has)
	    cursor.moveToFirst();
	  cursor.close();
	  
	  return has;
  }
  
  /**
   * Keeps one row per package: the first call inserts used = 1 and each later call runs used =
   * used + 1 in SQL, so three calls leave used at 3.
   */
  public void updateCommonApps(String package_name, String icon){
	if(!hasPackage(package_name)){
		createCommonApps(package_name, icon);
	}else{
		
		database.execSQL("UPDATE "+EngelDBHelper.TABLE_COMMON_APPS
				 +" SET "+EngelDBHelper.COLUMN_USED + " = " +EngelDBHelper.COLUMN_USED + " + 1 WHERE "
				 +EngelDBHelper.COLUMN_PACKAGE+" = ? ", 
				 new Object[]{package_name});
	}
  }
  
  /**
   * num is the SQL LIMIT text, so "4" returns the four highest counts in descending order, and
   * null applies no limit. Rows with equal counts come back in no fixed order.
   */
  public List<CommonApps> getMostUsedApps(String num)
  {
	  List<CommonApps> mList = new ArrayList<CommonApps>();

	    Cursor cursor = database.query(EngelDBHelper.TABLE_COMMON_APPS,
		        allColumns,null, null,
		        null, null, EngelDBHelper.COLUMN_USED+" DESC", num );
	    // On an empty result the cursor is already after the last row, so the loop body never runs
	    // and an empty list is returned.
	    cursor.moveToFirst();
	    
	    while (!cursor.isAfterLast()) {

	    	CommonApps commonApps = cursorToCommonApps(cursor);
	    	mList.add(commonApps);
		      cursor.moveToNext();
	    }

	    cursor.close();
	    
	    
	    return mList;
  }
  
  

  public List<CommonApps> getAllCommonAppss() {
    List<CommonApps> commonAppss = new ArrayList<CommonApps>();

    Cursor cursor = database.query(EngelDBHelper.TABLE_COMMON_APPS,
        allColumns, null, null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
      CommonApps commonApps = cursorToCommonApps(cursor);
      commonAppss.add(commonApps);
      cursor.moveToNext();
    }
    // Make sure to close the cursor
    cursor.close();
    return commonAppss;
  }

  /**
   * Column indices are looked up by name on each call, so the order of allColumns does not matter.
   */
  private CommonApps cursorToCommonApps(Cursor cursor) {
    CommonApps commonApps = new CommonApps();
    int idIndex = cursor.getColumnIndex(EngelDBHelper.COLUMN_ID);
    int packageIndex = cursor.getColumnIndex(EngelDBHelper.COLUMN_PACKAGE);
    int iconIndex = cursor.getColumnIndex(EngelDBHelper.COLUMN_ICON);
    commonApps.setId(cursor.getLong(idIndex));
    commonApps.setPackage(cursor.getString(packageIndex));
    commonApps.setIcon(cursor.getString(iconIndex));
    return commonApps;
  }
}
