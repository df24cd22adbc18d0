package com.solsavia.randomnumbergenerator.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps Number rows in two tables with the same columns, and the int table argument picks one
 * through getTable. open() must run before any other query method, because database is only
 * assigned there.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 1;

	// Database Name
	private static final String DATABASE_NAME = "numbers";

	// Table names
	private static final String TABLE_NUMBERS = "number_table",TABLE_GEN="gen_table";

	// Table column names
	private static final String KEY_REF = "reff", KEY_NUM = "num";

	private SQLiteDatabase database;

	private Context mContext;

	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}

	/**
	 * add Number to database
	 * 
	 * @param num
	 *            the number to be added
	 * @return true if success
	 */
	public boolean addNumber(Number num,int table) {

		ContentValues values = new ContentValues();
		values.put(KEY_REF, num.ref); // Number Ref
		values.put(KEY_NUM, num.num); // Number NUM

		// Inserting Row
		return database.insert(getTable(table), null, values) != -1;
	}

	/**
	 * check if a Number ref is already in use
	 * 
	 * @param num
	 *            the number whose ref is to be checked
	 * @return true if the ref is found
	 */
	public boolean contains(Number num,int table) {
		Cursor c = database.query(getTable(table), new String[] { KEY_REF,
				KEY_NUM }, KEY_REF + "=?", new String[] { num.ref }, null, null,
				null, null);
		// moveToFirst is true when at least one row has this ref, and ref is not unique, so
		// duplicates also count as found.
		boolean b =  c.moveToFirst();
		c.close();
		return b;
	}

	/**
	 * delete all the the Numbers
	 * 
	 */
	public boolean deleteAllNumbers(int table) {
		// A where clause of "1" makes delete return the number of rows removed, so this is false
		// when the table was already empty.
		return database.delete(getTable(table), "1", new String[] {}) != 0;
	}

	/**
	 * delete the specified Number
	 * 
	 * @param num
	 *            the number to be deleted
	 * @return true if success
	 */
	public boolean deleteNumber(Number num,int table) {
		// Removes every row with this ref, not just the first one, and returns false when nothing
		// matched.
		return database.delete(getTable(table), KEY_REF + " = ?",
				new String[] { num.ref }) != 0;
	}

	/**
	 * Get all Numbers
	 * 
	 * @return list of Numbers
	 */
	public ArrayList<Number> getAllNumbers(int table) {
		ArrayList<Number> list = new ArrayList<Number>();
		// Select All Query
		String selectQuery = "SELECT  * FROM " + getTable(table);

		Cursor cursor = database.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (cursor.moveToFirst()) {
			do {
				Number number = new Number();
				// Column 0 is reff and column 1 is num, in the order onCreate declares them.
				number.ref = cursor.getString(0);
				// num sits in a TEXT column, so the int is stored as text and getInt parses it
				// back.
				number.num = cursor.getInt(1);
				// Adding number to list
				list.add(number);
			} while (cursor.moveToNext());
		}
		// close cursor
		cursor.close();

		// return list
		return list;
	}

	/**
	 * get the number of Numbers in the database
	 * 
	 * @return number of Numbers
	 */
	public int getNumCount(int table) {
		String selectQuery = "SELECT  * FROM " + getTable(table);
		Cursor cursor = database.rawQuery(selectQuery, null);

		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

	/**
	 * get the specified Number
	 * 
	 * @param num
	 *            the number to acquire
	 * @return Number
	 */
	public Number getNumber(Number num,int table) {
		Cursor cursor = database.query(getTable(table), new String[] { KEY_REF,
				KEY_NUM }, KEY_REF + "=?", new String[] { num.ref }, null, null,
				null, null);

		Number numnew = null;
		if (cursor != null) {
			// move to the first row
			if (!cursor.moveToFirst()) {
				cursor.close();
				return null;
			}
			numnew = new Number();
			numnew.ref = cursor.getString(0);
			numnew.num = cursor.getInt(1);
			cursor.close();
		}

		// return Number
		return numnew;
	}
	/**
	 * 1 maps to gen_table and 2 to number_table. Any other value gives an empty name that callers
	 * put straight into SQL, so only 1 and 2 work.
	 */
	public String getTable(int table){
		String tble=null;
		switch (table) {
		case 1:
			tble=TABLE_GEN;
			break;
		case 2:
			tble=TABLE_NUMBERS;
			break;

		default:
			tble="";
			break;
		}
		
		
		return tble;
	}

	/**
	 * check if the database is open
	 * 
	 * @return false if opened
	 */
	public boolean isClosed() {
		return !database.isOpen();
	}

	// Code to create the sql tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql1 = "CREATE TABLE " + TABLE_NUMBERS + "(" + KEY_REF + " "
				+ "Text" + ","
				+ KEY_NUM + " " + "TEXT" + ")";
				
		db.execSQL(sql1);
		//create second table
		String sql2 = "CREATE TABLE " + TABLE_GEN + "(" + KEY_REF + " "
				+ "Text" + ","
				+ KEY_NUM + " " + "TEXT" + ")";
	db.execSQL(sql2);
	}

	// Drop the tables if exists run the create table statement
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older tables if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NUMBERS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_GEN);
		// Create tables again
		onCreate(db);
	}

	/**
	 * open or create a database
	 * 
	 * @throws SQLException
	 */
	public void open() throws SQLException {
		// Every query method reads this field.
		database = this.getWritableDatabase();
	}
}
