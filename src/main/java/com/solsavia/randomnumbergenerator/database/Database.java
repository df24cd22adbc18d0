package com.solsavia.randomnumbergenerator.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solsavia.randomnumbergenerator.list.ListParamItem;
import com.solsavia.randomnumbergenerator.number.NumberParamItem;

import java.util.ArrayList;

/**
 * Keeps the saved parameter sets of the Number and List tools, one table each. open() must run
 * before any other query method, because database is only assigned there. The name differs from
 * the old "numbers" database of data/DatabaseHandler, so both can live on one device.
 */
public class Database extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "params";

    private static final String TABLE_NUMBER_PARAM = "number_param", TABLE_LIST_PARAM = "list_param";

    // Column order as NumberParamItem(Cursor) and ListParamItem(Cursor) read them.
    private static final String[] NUMBER_PARAM_COLUMNS = {"number_param_ignore", "number_param_name",
            "number_param_id", "number_param_max", "number_param_min", "number_param_repeat"};
    private static final String[] LIST_PARAM_COLUMNS = {"list_param_name", "list_param_id",
            "list_param_repeat", "list_param_master"};

    private SQLiteDatabase database;

    public Database(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE_NUMBER_PARAM + "(number_param_id TEXT PRIMARY KEY,"
                + " number_param_name TEXT, number_param_max INTEGER, number_param_min INTEGER,"
                + " number_param_repeat INTEGER, number_param_ignore TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LIST_PARAM + "(list_param_id TEXT PRIMARY KEY,"
                + " list_param_name TEXT, list_param_repeat INTEGER, list_param_master TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isOpen() {
        return database != null && database.isOpen();
    }

    public void open() {
        database = getWritableDatabase();
    }

    public ArrayList<NumberParamItem> getAllNumberParamItems() {
        ArrayList<NumberParamItem> list = new ArrayList<NumberParamItem>();
        Cursor cursor = database.query(TABLE_NUMBER_PARAM, NUMBER_PARAM_COLUMNS, null, null, null, null, null);
        while (cursor.moveToNext()) list.add(new NumberParamItem(cursor));
        cursor.close();
        return list;
    }

    public boolean addNumberParamItem(NumberParamItem item) {
        return database.insert(TABLE_NUMBER_PARAM, null, item.getContentValues()) != -1;
    }

    public boolean deleteNumberParamItem(String id) {
        return database.delete(TABLE_NUMBER_PARAM, "number_param_id = ?", new String[]{id}) > 0;
    }

    public int updateNumberParamItem(NumberParamItem item) {
        return database.update(TABLE_NUMBER_PARAM, item.getContentValues(), "number_param_id = ?",
                new String[]{item.getId()});
    }

    public ArrayList<ListParamItem> getAllListParamItems() {
        ArrayList<ListParamItem> list = new ArrayList<ListParamItem>();
        Cursor cursor = database.query(TABLE_LIST_PARAM, LIST_PARAM_COLUMNS, null, null, null, null, null);
        while (cursor.moveToNext()) list.add(new ListParamItem(cursor));
        cursor.close();
        return list;
    }

    public boolean addListParamItem(ListParamItem item) {
        return database.insert(TABLE_LIST_PARAM, null, item.getContentValues()) != -1;
    }

    public boolean deleteListParamItem(String id) {
        return database.delete(TABLE_LIST_PARAM, "list_param_id = ?", new String[]{id}) > 0;
    }

    public int updateListParamItem(ListParamItem item) {
        return database.update(TABLE_LIST_PARAM, item.getContentValues(), "list_param_id = ?",
                new String[]{item.getId()});
    }
}
