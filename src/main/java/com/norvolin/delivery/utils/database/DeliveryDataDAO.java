/*
 * Reads and writes DeliveryData records in the delivery_data table of an SQLCipher database,
 * through a process-wide singleton obtained from getInstance. Each public method opens the
 * database through DeliveryDatabaseHelper, runs one insert, delete, query or update, and closes it
 * again. Most of these methods are synchronized on the single instance, so their open-run-close
 * sequences do not interleave. Rows map to objects by the column order in allColumns. Objects map
 * back to rows through two ContentValues builders: one includes the id, for updates and bulk
 * copies, and one leaves it out so that inserts get a generated id.
 */
package com.norvolin.delivery.utils.database;

import android.content.ContentValues;
import android.content.Context;

import timber.log.Timber;

import com.norvolin.delivery.models.DeliveryData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.sqlcipher.Cursor;
import net.sqlcipher.CursorIndexOutOfBoundsException;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * datatabase access object for delivery data
 */
public class DeliveryDataDAO {

    private final String TAG = DeliveryDataDAO.class.getSimpleName();
    /**
     * The single shared instance, created on the first getInstance call.
     */
    private static DeliveryDataDAO instance;
    private DeliveryDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private SimpleDateFormat dateFormat;

    /**
     * Query projection; its order fixes the cursor indices read in cursorToListItem, so the two
     * must change together.
     */
    private String[] allColumns = {
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_ID,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_BACKEND_ID,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_EVENT_ID,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_TIMESTAMP,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_GUID,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_DEVICE_ID,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_USER,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_COMMENT,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_EVENT_ROUTE,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_DESTINATION,
            DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_STATUS
    };

    private DeliveryDataDAO(Context context) {
        this.dbHelper = DeliveryDatabaseHelper.getInstance(context);
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        this.open();
    }

    private synchronized void open() throws SQLException {
        database = dbHelper.openDatabase();
    }

    private synchronized void close() {
        dbHelper.closeDatabase();
    }

    /**
     * Builds the DAO on first use; later calls return the same object and ignore the context
     * passed in.
     */
    public static DeliveryDataDAO getInstance(Context context) {
        if (DeliveryDataDAO.instance == null) {
            DeliveryDataDAO.instance = new DeliveryDataDAO(context);
        }
        return DeliveryDataDAO.instance;
    }

    /**
     * Maps the cursor's current row by position, 0 to 10 in allColumns order. If a read throws
     * CursorIndexOutOfBoundsException or NumberFormatException, it logs the error and returns null
     * instead of an object.
     */
    private synchronized DeliveryData cursorToListItem(Cursor cursor) {
        DeliveryData dataItem;
        try {
            dataItem = new DeliveryData();
            dataItem.setId(cursor.getInt(0));
            dataItem.setBackendId(cursor.getInt(1));
            dataItem.setEventId(cursor.getInt(2));
            dataItem.setTimestamp(cursor.getString(3));
            dataItem.setGuid(cursor.getString(4));
            dataItem.setDeviceId(cursor.getString(5));
            dataItem.setUser(cursor.getInt(6));
            dataItem.setComment(cursor.getString(7));
            dataItem.setEventRoute(cursor.getInt(8));
            dataItem.setDestination(cursor.getInt(9));
            dataItem.setStatus(cursor.getInt(10));
            return dataItem;
        } catch (CursorIndexOutOfBoundsException | NumberFormatException e) {
            Timber.e(e.toString());
            return null;
        }
    }

    /**
     * Full mapping including the id column, used where a row's existing id must be kept, as in
     * addRows and updateRow.
     */
    private ContentValues getEntityAsContentValue(DeliveryData deliveryData) {
        ContentValues content = new ContentValues();
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_ID, deliveryData.getId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_BACKEND_ID, deliveryData.getBackendId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_EVENT_ID, deliveryData.getEventId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_TIMESTAMP, deliveryData.getTimestamp());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_GUID, deliveryData.getGuid());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_DEVICE_ID, deliveryData.getDeviceId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_USER, deliveryData.getUser());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_COMMENT, deliveryData.getComment());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_EVENT_ROUTE, deliveryData.getEventRoute());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_DESTINATION, deliveryData.getDestination());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_STATUS, deliveryData.getStatus());
        return content;
    }

    /**
     * Same mapping without the id, so inserting it lets the AUTOINCREMENT primary key assign a
     * fresh id.
     */
    private ContentValues insertClauseContentValue(DeliveryData deliveryData) {
        ContentValues content = new ContentValues();
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_BACKEND_ID, deliveryData.getBackendId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_EVENT_ID, deliveryData.getEventId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_TIMESTAMP, deliveryData.getTimestamp());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_GUID, deliveryData.getGuid());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_DEVICE_ID, deliveryData.getDeviceId());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_USER, deliveryData.getUser());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_COMMENT, deliveryData.getComment());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_EVENT_ROUTE, deliveryData.getEventRoute());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_DESTINATION, deliveryData.getDestination());
        content.put(DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_STATUS, deliveryData.getStatus());
        return content;
    }

    public synchronized DeliveryData addRow(DeliveryData item) {

        this.open();
        // insert returns the new row id, or -1 if it failed; that value is written back into the
        // item, so the caller reads it from the returned object.
        long idx = database.insert(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA, null, this.insertClauseContentValue(item));
        item.setId(idx);
        String message = "addRow(), addIdx:" + idx;
        Timber.d(message);
        close();

        return item;
    }

    /**
     * Copies items one by one with their own ids and no surrounding transaction. Each insert's
     * result goes unchecked, so an item that fails to insert does not stop the rest.
     */
    public synchronized void addRows(ArrayList<DeliveryData> dataList) {

        this.open();
        String message = "addData(), dataList.size()=" + dataList.size();
        Timber.d(message);
        for (DeliveryData item : dataList) {
            database.insert(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA, null, getEntityAsContentValue(item));
        }
        close();

    }

    public synchronized void deleteAllRows() {
        this.open();
        // A null where clause deletes every row; the count returned is only logged.
        int deletedRows = database.delete(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA, null, null);
        String message = "deleteAllRows(), deleted " + deletedRows + " rows";
        Timber.d(message);
        close();
    }

    public synchronized void deleteRow(int id) {
        this.open();
        String strId = String.valueOf(id);
        String message = "deleteRow(), id = " + strId;
        Timber.d(message);
        // The id is bound as a ? argument; when no row matches, 0 rows are deleted.
        int deletedRows = database.delete(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA, DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_ID
                + "=?", new String[]{strId});
        message = "deleteRow(), deleted " + deletedRows + " rows";
        Timber.d(message);
        close();
    }

    public synchronized List<DeliveryData> fetchRows() {
        this.open();

        List<DeliveryData> resultList = new ArrayList<>();
        // Sorted by the timestamp text in descending order. This is a character-by-character
        // order, so it is newest first only when timestamps share one fixed-width format.
        Cursor cursor = database.query(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA,
                this.allColumns, null, null, null, null, DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_TIMESTAMP + " DESC", null);
        // On an empty table moveToFirst leaves the cursor after the last row, so the loop never
        // runs and an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // A row that fails to map yields null, and that null is still added to the list.
            DeliveryData item = this.cursorToListItem(cursor);
            resultList.add(item);
            cursor.moveToNext();
        }
        // Make sure to close the cursor
        cursor.close();
        String message = "fetchRows(), rows fetched= " + resultList.size();
        Timber.d(message);
        this.close();

        return resultList;
    }

    /**
     * Looks up one row by primary key; returns null when no row matches or when mapping fails.
     */
    public DeliveryData get(long id) {
        this.open();
        String message = "get(), id = " + id;
        Timber.d(message);
        DeliveryData result = null;
        Cursor cursor = database.query(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA,
                this.allColumns, DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);
        // A fresh cursor sits before the first row, so one moveToNext reaches the match; because
        // id is the primary key there is at most one.
        if(cursor.moveToNext()) {
            result = this.cursorToListItem(cursor);
        }
        cursor.close();
        this.close();
        return result;
    }

    /**
     * Overwrites every column of the row whose id equals item.getId(); if no such row exists,
     * nothing changes and 0 updated rows is logged.
     */
    public synchronized void updateRow(DeliveryData item) {
        this.open();
        String message = "updateRow(), id = " + item.getId();
        Timber.d(message);
        int rows = database.update(DeliveryDatabaseHelper.TABLE_DELIVERY_DATA, this.getEntityAsContentValue(item),
                DeliveryDatabaseHelper.COLUMN_DELIVERY_DATA_ID + "=?",
                new String[]{String.valueOf(item.getId())});
        message = "updateRow(), updated " + rows + " rows";
        Timber.d(message);
        this.close();
    }

}
