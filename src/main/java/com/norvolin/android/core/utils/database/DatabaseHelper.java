package com.norvolin.android.core.utils.database;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * Opens the database for its DAOs and closes it when the last one that opened it closes it.
 */
public abstract class DatabaseHelper extends SQLiteOpenHelper {
    private static final String PASSWORD = "";

    private int openCount;

    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    public synchronized SQLiteDatabase openDatabase() {
        openCount++;
        return getWritableDatabase(PASSWORD);
    }

    public synchronized void closeDatabase() {
        if (openCount > 0 && --openCount == 0) {
            close();
        }
    }
}
