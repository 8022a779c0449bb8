/*
 * Stores queued requests in a SQLCipher table, one row per request, through a single helper that
 * all instances share. Each method opens the database through the helper's counted open, runs one
 * statement and closes it again. The autoincrementing seq column records the order of insertion,
 * and findAll reads the rows by it.
 */
package com.norvolin.android.core.utils.database;

import android.content.ContentValues;
import android.content.Context;

import com.norvolin.android.core.network.RestRequest;

import java.util.ArrayList;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * The queue of requests that wait to be sent, in the order they were added.
 */
public class RequestQueueDAO {
    private static final String TABLE = "request_queue";
    private static final String[] COLUMNS = {"id", "method", "base_url", "endpoint", "body"};

    /**
     * This is static so every DAO shares one helper and its open count. It is created once, from
     * the first caller's application context.
     */
    private static QueueDatabaseHelper dbHelper;

    private static final class QueueDatabaseHelper extends DatabaseHelper {
        QueueDatabaseHelper(Context context) {
            super(context, "norvolin-request-queue.db", 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // seq is the row key. id is the request's text id and is not unique in this table, so
            // RequestBuilder deletes by id before inserting to keep one row per id.
            db.execSQL("create table " + TABLE + "(seq INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, "
                    + "id TEXT, method TEXT, base_url TEXT, endpoint TEXT, body TEXT);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    public RequestQueueDAO(Context context) {
        synchronized (RequestQueueDAO.class) {
            if (dbHelper == null) {
                dbHelper = new QueueDatabaseHelper(context.getApplicationContext());
            }
        }
    }

    public void insert(RestRequest request) {
        ContentValues values = new ContentValues();
        values.put("id", request.getId());
        values.put("method", request.getMethod());
        values.put("base_url", request.getBaseUrl());
        values.put("endpoint", request.getEndpoint());
        values.put("body", request.getBody());
        dbHelper.openDatabase().insert(TABLE, null, values);
        dbHelper.closeDatabase();
    }

    public ArrayList<RestRequest> findAll() {
        ArrayList<RestRequest> requests = new ArrayList<>();
        Cursor cursor = dbHelper.openDatabase().query(TABLE, COLUMNS, null, null, null, null, "seq");
        while (cursor.moveToNext()) {
            // Cursor indexes follow COLUMNS (0 id, 1 method, 2 base_url, 3 endpoint, 4 body),
            // which is also the order of the RestRequest constructor's parameters.
            requests.add(new RestRequest(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4)));
        }
        cursor.close();
        dbHelper.closeDatabase();
        return requests;
    }

    public void deleteById(String id) {
        dbHelper.openDatabase().delete(TABLE, "id=?", new String[]{id});
        dbHelper.closeDatabase();
    }
}
