/*
 * Holds one process-wide SqlBrite wrapper around the RuncoachDatabase helper, built eagerly when
 * the class first loads and shared through getDb.
 */
package com.melvato.movecoachlib;

import android.database.sqlite.SQLiteDatabase;

import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import rx.schedulers.Schedulers;

public class SqlBriteSingleton {

    private static final String TAG = SqlBriteSingleton.class.getSimpleName();


    private static SqlBriteSingleton ourInstance = new SqlBriteSingleton();

    private SqlBrite sqlBrite;
    private RuncoachDatabase dbHelper;
    private SQLiteDatabase database;
    private BriteDatabase db;

    public SqlBriteSingleton() {
        sqlBrite = SqlBrite.create();
        dbHelper = RuncoachDatabase.getHelper();
        // Opening the writable database here creates or upgrades the schema during construction
        // rather than on the first query.
        database = dbHelper.getWritableDatabase();
        // Query notifications from the wrapper are delivered on the io scheduler.
        db = sqlBrite.wrapDatabaseHelper(dbHelper, Schedulers.io());
    }

    public static SqlBriteSingleton getInstance() {
        return ourInstance;
    }

    public BriteDatabase getDb() {
        return db;
    }
}
