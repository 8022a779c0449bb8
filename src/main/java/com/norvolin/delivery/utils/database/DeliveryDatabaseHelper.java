/*
 * Defines the schema of the single delivery_data table and supplies one shared helper that opens
 * the database by name and version through the DatabaseHelper base. The column constants are the
 * names DeliveryDataDAO uses in its projection, ContentValues and where clauses, so renaming one
 * changes both the table and every query. onCreate builds the table from the create statement, and
 * onUpgrade only logs.
 */
package com.norvolin.delivery.utils.database;

import android.content.Context;

import com.norvolin.android.core.utils.database.DatabaseHelper;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

public class DeliveryDatabaseHelper extends DatabaseHelper {

    public static final String TABLE_DELIVERY_DATA = "delivery_data";
    public static final String COLUMN_DELIVERY_DATA_ID = "id";
    public static final String COLUMN_DELIVERY_DATA_BACKEND_ID = "backend_id";
    public static final String COLUMN_DELIVERY_DATA_EVENT_ID = "event_id";
    public static final String COLUMN_DELIVERY_DATA_TIMESTAMP = "timestamp";
    public static final String COLUMN_DELIVERY_DATA_GUID = "guid";
    public static final String COLUMN_DELIVERY_DATA_DEVICE_ID = "device_id";
    public static final String COLUMN_DELIVERY_DATA_USER = "user";
    public static final String COLUMN_DELIVERY_DATA_COMMENT = "comment";
    public static final String COLUMN_DELIVERY_DATA_EVENT_ROUTE = "event_route";
    public static final String COLUMN_DELIVERY_DATA_DESTINATION = "destination";
    public static final String COLUMN_DELIVERY_DATA_STATUS = "status";
    protected static final String DATABASE_NAME = "norvolin-delivery.db";
    /**
     * Passed to the base constructor together with DATABASE_NAME; onUpgrade makes no schema change
     * for any pair of versions.
     */
    protected static final int DATABASE_VERSION = 1;
    /**
     * The id is an AUTOINCREMENT primary key, so SQLite assigns increasing ids and does not reuse
     * those of deleted rows; all other columns allow null.
     */
    private static final String TABLE_DELIVERY_DATA_CREATE = "create table " + TABLE_DELIVERY_DATA + "("
            + COLUMN_DELIVERY_DATA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
            + COLUMN_DELIVERY_DATA_BACKEND_ID + " INTEGER, "
            + COLUMN_DELIVERY_DATA_EVENT_ID + " INTEGER, "
            + COLUMN_DELIVERY_DATA_TIMESTAMP + " TEXT, "
            + COLUMN_DELIVERY_DATA_GUID + " TEXT, "
            + COLUMN_DELIVERY_DATA_DEVICE_ID + " TEXT, "
            + COLUMN_DELIVERY_DATA_USER + " INTEGER, "
            + COLUMN_DELIVERY_DATA_COMMENT + " TEXT, "
            + COLUMN_DELIVERY_DATA_EVENT_ROUTE + " INTEGER, "
            + COLUMN_DELIVERY_DATA_DESTINATION + " INTEGER, "
            + COLUMN_DELIVERY_DATA_STATUS + " INTEGER "
            + ");";

    private final String TAG = DeliveryDatabaseHelper.class.getSimpleName();
    private static DeliveryDatabaseHelper instance;

    private DeliveryDatabaseHelper(Context context) {
        super(context, DeliveryDatabaseHelper.DATABASE_NAME, DeliveryDatabaseHelper.DATABASE_VERSION);
    }

    /**
     * Synchronized so that concurrent first calls still create only one helper; later calls ignore
     * the context argument.
     */
    public static synchronized DeliveryDatabaseHelper getInstance(Context context) {
        if (DeliveryDatabaseHelper.instance == null) {
            DeliveryDatabaseHelper.instance = new DeliveryDatabaseHelper(context);
        }
        return DeliveryDatabaseHelper.instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA_CREATE);
    }

    /**
     * Only logs the version change; no table is altered or recreated.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        String message = "Upgrading database version: " + String.valueOf(oldVer) + ", to:" + String.valueOf(newVer);
        Timber.i(message);
    }
}
