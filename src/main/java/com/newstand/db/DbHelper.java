/*
 * Creates and opens a version-1 SQLite database with a user table and a purchase table. Callers
 * must call open before getUserDetails or insertPurchase, because both use the db field that open
 * sets. The purchase table's primary key covers all four columns, so a row is identified by user,
 * magazine, type and product together.
 */
package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

/**
 * The app's SQLite database: the signed-in user, and the purchases that the backend reports for
 * that user.
 */
public class DbHelper extends SQLiteOpenHelper
{
    public static final String DATABASE_NAME = "newstand.db";
    public static final String TABLE_USER = "user";
    public static final String TABLE_PURCHASE = "purchase";

    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The user table has no key, and getUserDetails reads just one of its rows.
        db.execSQL("CREATE TABLE " + TABLE_USER + " (user_id TEXT, email TEXT, store_id TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_PURCHASE + " (user_id TEXT, magazine_id TEXT, type TEXT, product_id TEXT,"
                + " PRIMARY KEY (user_id, magazine_id, type, product_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        // getWritableDatabase runs onCreate the first time the file is made. Until this is called,
        // db stays null.
        db = getWritableDatabase();
    }

    /**
     * The stored user, or one with an empty ID, email and store when none is stored.
     */
    public UserDetails getUserDetails() {
        // The final "1" is the LIMIT, so at most one row is read, in no stated order.
        // Try-with-resources closes the cursor on both returns.
        try (Cursor cursor = db.query(TABLE_USER, new String[]{"user_id", "email", "store_id"}, null, null, null, null, null, "1")) {
            if (!cursor.moveToFirst()) return new UserDetails("", "", "");
            // Columns come back in the order of the projection: ID, email, store.
            return new UserDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2));
        }
    }

    /**
     * Stores one purchase; storing the same one again keeps a single row.
     */
    public void insertPurchase(String userId, String magazineId, String type, String productId) {
        ContentValues values = new ContentValues();
        values.put("user_id", userId);
        values.put("magazine_id", magazineId);
        values.put("type", type);
        values.put("product_id", productId);
        // CONFLICT_REPLACE removes the row with the same four-column key before inserting, so a
        // duplicate is not an error. The returned row ID is ignored.
        db.insertWithOnConflict(TABLE_PURCHASE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
