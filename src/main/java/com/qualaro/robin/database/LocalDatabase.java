/*
 * Defines the app's SQLite file with its single cart table and opens it through SQLiteOpenHelper.
 * TABLES lists every table so onUpgrade and DatabaseHelper.clearTables work over the same set; a
 * new table has to be added there and created in onCreate.
 */
package com.qualaro.robin.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local SQLite database; it holds the cart, one row per product option and attribute
 * set.
 */
public class LocalDatabase extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "local.db";
    static final String TABLE_CART = "cart";
    /** Every table, in the order clearTables empties them. */
    static final String[] TABLES = {TABLE_CART};

    public LocalDatabase(Context context) {
        // Version 1; raising it makes SQLiteOpenHelper call onUpgrade on the next open.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every text column is NOT NULL with a default, which is why DatabaseHelper writes empty
        // strings instead of nulls.
        db.execSQL("CREATE TABLE " + TABLE_CART + " ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "cart_id TEXT NOT NULL DEFAULT '', "
                + "product_id TEXT NOT NULL, "
                + "variant_id TEXT NOT NULL DEFAULT '', "
                + "name TEXT NOT NULL DEFAULT '', "
                + "option_title TEXT NOT NULL DEFAULT '', "
                + "image_url TEXT NOT NULL DEFAULT '', "
                + "quantity INTEGER NOT NULL DEFAULT 1, "
                + "selling_price REAL NOT NULL DEFAULT 0, "
                + "original_selling_price REAL NOT NULL DEFAULT 0, "
                + "retail_price REAL NOT NULL DEFAULT 0, "
                + "available_quantity INTEGER NOT NULL DEFAULT 0, "
                + "is_stock_available INTEGER NOT NULL DEFAULT 1, "
                + "product_type TEXT NOT NULL DEFAULT '', "
                + "vendor TEXT NOT NULL DEFAULT '', "
                + "tags TEXT NOT NULL DEFAULT '', "
                + "weight REAL NOT NULL DEFAULT 0, "
                + "campaign_id TEXT NOT NULL DEFAULT '', "
                + "attributes TEXT NOT NULL DEFAULT '{}')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade drops and recreates every listed table, so any stored cart is lost.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }

    /** Opens (creating it when needed) the database. */
    public void open() {
        // getWritableDatabase runs onCreate on the first open, so calling this creates the table
        // early.
        getWritableDatabase();
    }

    /** Whether the database can be opened. */
    public boolean isReady() {
        try {
            return getWritableDatabase().isOpen();
        } catch (RuntimeException e) {
            return false;
        }
    }
}
