/*
 * Every static method opens its own helper, runs one query or update and closes it again, so no
 * connection is held between calls. Reads go through query, which maps each row into a Record in
 * id order. Lookups return the first match or null, and updateRecord writes only pkg_name,
 * file_path and dayofyear.
 */
package com.altavel.adsdk.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.altavel.adsdk.info.DeviceInfo;

import java.util.ArrayList;

/**
 * The ads' records. Rows are written by the SDK's ad-loading part; the download service reads them and
 * updates the package, file path and day of each download.
 */
public class DatabaseUtils extends SQLiteOpenHelper {
    public static final String DB_NAME = "altavel_ad.db";
    public static final String TABLE = "records";

    public DatabaseUtils(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // sin and dayofyear default to 0. Since getToday never returns 0, a row whose day was
        // never set never counts as recent.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, url TEXT, pkg_name TEXT, file_path TEXT,"
                + " appname TEXT, appicon TEXT, sin INTEGER NOT NULL DEFAULT 0, dayofyear INTEGER NOT NULL DEFAULT 0,"
                + " report_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * id is the primary key, so at most one row matches; the result is null when none does.
     */
    public static Record getRecordById(Context context, long id) {
        ArrayList<Record> records = query(context, "id = ?", String.valueOf(id));
        return records.isEmpty() ? null : records.get(0);
    }

    public static Record getRecordByPkg(Context context, String pkg) {
        // Several rows can share a package; ordering by id returns the one with the lowest id.
        ArrayList<Record> records = query(context, "pkg_name = ?", pkg);
        return records.isEmpty() ? null : records.get(0);
    }

    /**
     * The records whose day is today.
     */
    public static ArrayList<Record> getRecentRecords(Context context) {
        // Matches the day number only. On day 45, for example, every row with dayofyear 45 is
        // returned, whatever the year it was stored.
        return query(context, "dayofyear = ?", String.valueOf(DeviceInfo.getToday()));
    }

    /**
     * The row is chosen by the id argument, not by record.id. Other columns keep their values, and
     * an unknown id changes nothing.
     */
    public static void updateRecord(Context context, Record record, long id) {
        DatabaseUtils helper = new DatabaseUtils(context);
        try {
            ContentValues values = new ContentValues();
            values.put("pkg_name", record.pkgName);
            values.put("file_path", record.filePath);
            values.put("dayofyear", record.dayofyear);
            helper.getWritableDatabase().update(TABLE, values, "id = ?", new String[]{String.valueOf(id)});
        } finally {
            helper.close();
        }
    }

    private static ArrayList<Record> query(Context context, String selection, String arg) {
        ArrayList<Record> records = new ArrayList<>();
        DatabaseUtils helper = new DatabaseUtils(context);
        try {
            // Null columns select them all; ordering by id makes the lookups above deterministic.
            Cursor cursor = helper.getReadableDatabase().query(TABLE, null, selection, new String[]{arg},
                    null, null, "id");
            try {
                while (cursor.moveToNext()) {
                    Record record = new Record();
                    // getColumnIndexOrThrow throws if a column is missing; NULL text columns
                    // become null and NULL integers become 0.
                    record.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                    record.url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    record.pkgName = cursor.getString(cursor.getColumnIndexOrThrow("pkg_name"));
                    record.filePath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
                    record.appname = cursor.getString(cursor.getColumnIndexOrThrow("appname"));
                    record.appicon = cursor.getString(cursor.getColumnIndexOrThrow("appicon"));
                    record.sin = cursor.getInt(cursor.getColumnIndexOrThrow("sin"));
                    record.dayofyear = cursor.getInt(cursor.getColumnIndexOrThrow("dayofyear"));
                    record.reportUrl = cursor.getString(cursor.getColumnIndexOrThrow("report_url"));
                    records.add(record);
                }
            } finally {
                // The cursor is closed before the helper, and both are closed on any exception.
                cursor.close();
            }
        } finally {
            helper.close();
        }
        return records;
    }
}
