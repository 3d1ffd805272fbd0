/*
 * Persists completed workouts in a SQLite table as serialized JSON plus query columns: id, upload
 * state, scheduled flag, refresh time and completion date in epoch millis. Inserts and updates go
 * through the SqlBrite BriteDatabase, so subscribers to rXGetAllCompletedWorkoutsBetweenDates
 * re-run their query after each one. Reads and deletes use the plain SQLiteDatabase from
 * RuncoachDatabase. Read methods rebuild each workout with CompletedWorkout.hydrate and then
 * overwrite fields from the columns. The list queries return only rows whose upload state is
 * FETCHED.
 */
package com.melvato.movecoachlib.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melvato.movecoachlib.RuncoachDatabase;
import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.util.Log;
import com.squareup.sqlbrite.BriteDatabase;
import com.squareup.sqlbrite.SqlBrite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class CompletedWorkoutRepository {

    public static final String COMPLETED_WORKOUT_TABLE = "completed_workouts";
    public static final String COLUMN_CW_ID = "cw_id";
    public static final String COLUMN_CW_JSON = "cw_json";
    public static final String COLUMN_CW_UPLOAD_STATE = "cw_upload_state";
    public static final String COLUMN_WAS_SCHEDULED = "was_scheduled";
    public static final String COLUMN_REFRESHED_DATE_MILLIS = "refreshed_date_millis";
    public static final String COLUMN_CW_DATE = "cw_date";

    private static final String TAG = CompletedWorkoutRepository.class.getSimpleName();
    private String[] allColumns = {COLUMN_CW_ID, COLUMN_CW_JSON, COLUMN_CW_UPLOAD_STATE, COLUMN_WAS_SCHEDULED, COLUMN_REFRESHED_DATE_MILLIS, COLUMN_CW_DATE};
    private SqlBrite sqlBrite;
    private RuncoachDatabase dbHelper;
    private SQLiteDatabase database;
    private BriteDatabase db;

    /**
     * Stored as the constant's name, so FETCHED is written as "FETCHED", and renaming a constant
     * leaves rows saved under the old name unmatched.
     */
    public enum UploadState {
        NONE, ACTIVE, SUCCESS, FETCHED
    }

    /**
     * Takes the shared RuncoachDatabase helper and the SqlBriteSingleton database. The constructor
     * opens a writable database, so every method can use both handles right away.
     */
    public CompletedWorkoutRepository() {
        sqlBrite = SqlBrite.create();
        dbHelper = RuncoachDatabase.getHelper();
        database = dbHelper.getWritableDatabase();
        db = SqlBriteSingleton.getInstance().getDb();

    }


    /**
     * Returns the row id from insert, or -1 if SQLite rejected the row and the exception was
     * logged. With CONFLICT_REPLACE, a workout whose id matches an existing cw_id replaces that
     * row rather than failing. When the id is null or empty, cw_id is left out of the values.
     */
    public long storeCompletedWorkout(CompletedWorkout completedWorkout, UploadState state) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CW_JSON, completedWorkout.dehydrate().toString());
        values.put(COLUMN_CW_UPLOAD_STATE, state.toString());
        values.put(COLUMN_REFRESHED_DATE_MILLIS, completedWorkout.getmRefreshedDate());
        // dateCompleted is parsed as an ISO date-time into epoch millis so the date-range queries
        // can compare numbers. An unparseable string throws IllegalArgumentException, which is not
        // caught here.
        values.put(COLUMN_CW_DATE, DateTime.parse(completedWorkout.dateCompleted()).getMillis());
        values.put(COLUMN_WAS_SCHEDULED, completedWorkout.assignmentCompleted());

        if (completedWorkout.id() != null && !completedWorkout.id().equals("")) {
            values.put(COLUMN_CW_ID, completedWorkout.id());
        }
        long id = -1;
        try {
            id = db.insert(COMPLETED_WORKOUT_TABLE, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error inserting CompletedWorkout in db: " + ex.getMessage());
        }
        return id;
    }


    /**
     * Selects the row by the id argument. If the workout carries a non-empty id, cw_id is also set
     * to that value, so the row's key changes when the two differ. When no row matches, nothing is
     * written and no error is raised.
     */
    public void updateCompletedWorkout(long id, CompletedWorkout completedWorkout, UploadState state) {
        android.util.Log.i(TAG, "UPDATE completed workout");
        ContentValues values = new ContentValues();
        values.put(COLUMN_CW_JSON, completedWorkout.dehydrate().toString());
        values.put(COLUMN_CW_UPLOAD_STATE, state.toString());
        values.put(COLUMN_REFRESHED_DATE_MILLIS, completedWorkout.getmRefreshedDate());
        values.put(COLUMN_CW_DATE, DateTime.parse(completedWorkout.dateCompleted()).getMillis());
        values.put(COLUMN_WAS_SCHEDULED, completedWorkout.assignmentCompleted());

        if (completedWorkout.id() != null && !completedWorkout.id().equals("")) {
            values.put(COLUMN_CW_ID, completedWorkout.id());
        }
        try {
            db.update(COMPLETED_WORKOUT_TABLE, values, COLUMN_CW_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error updating CompletedWorkout in db: " + ex.getMessage());
        }
    }


    /**
     * Returns null when no row has this id or its JSON fails to parse. The refreshed date and the
     * id are taken from the columns and override whatever the JSON held; the id becomes a decimal
     * string, so row 42 gives id "42".
     */
    public CompletedWorkout getCompletedWorkout(long id) {
        CompletedWorkout completedWorkout = null;
        try {
            Cursor cursor = database.query(COMPLETED_WORKOUT_TABLE, null, COLUMN_CW_ID + " = ?", new String[]{String.valueOf(id)}, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                try {
                    String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                    JSONObject jsonObj = new JSONObject(jsonString);
                    completedWorkout = CompletedWorkout.hydrate(jsonObj);
                    completedWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                    completedWorkout.id(String.valueOf(cursor.getLong(cursor.getColumnIndex(COLUMN_CW_ID))));
                } catch (JSONException e) {
                    Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
                }
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error fetching CompletedWorkout from db: " + ex.getMessage());
        }
        return completedWorkout;
    }


    /**
     * Returns only FETCHED rows, ordered by cw_id ascending. BETWEEN includes both ends, so with
     * bounds 1000 and 2000 millis, rows dated 1000 and 2000 are both kept.
     */
    public ArrayList<CompletedWorkout> getAllCompletedWorkoutsBetweenDates(DateTime firstDay, DateTime lastDay) {
        ArrayList<CompletedWorkout> completedWorkout = new ArrayList<>();
        try {
            String SQL_QUERY_BETWEEN_DATES = "SELECT * FROM " +
                    COMPLETED_WORKOUT_TABLE + " WHERE " +
                    COLUMN_CW_UPLOAD_STATE + " = ? AND " +
                    COLUMN_CW_DATE + " BETWEEN " + firstDay.getMillis() + " AND " + lastDay.getMillis() +
                    " ORDER BY " + COLUMN_CW_ID + " ASC";
            Cursor cursor = database.rawQuery(SQL_QUERY_BETWEEN_DATES,
                    new String[]{UploadState.FETCHED.toString()});
            try {
                // For an empty result isAfterLast is already true, so the loop is skipped and an
                // empty list is returned.
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                    JSONObject jsonObj = new JSONObject(jsonString);
                    CompletedWorkout cw = CompletedWorkout.hydrate(jsonObj);
                    cw.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                    completedWorkout.add(cw);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
        }
        return completedWorkout;
    }

    /**
     * Sorts newest completion date first, with ties broken by the larger cw_id. With five FETCHED
     * rows and n = 3, the three latest are returned. SQLite treats a negative LIMIT as no limit,
     * and LIMIT 0 returns nothing.
     */
    public ArrayList<CompletedWorkout> getLastNCompletedWorkouts(int n) {
        ArrayList<CompletedWorkout> completedWorkout = new ArrayList<>();
        try {
            String SQL_QUERY_BETWEEN_DATES = "SELECT * FROM " +
                    COMPLETED_WORKOUT_TABLE + " WHERE " +
                    COLUMN_CW_UPLOAD_STATE + " = ? " +
                    "ORDER BY " + COLUMN_CW_DATE + " DESC, " + COLUMN_CW_ID + " DESC " +
                    "LIMIT " + n;
            Cursor cursor = database.rawQuery(SQL_QUERY_BETWEEN_DATES,
                    new String[]{UploadState.FETCHED.toString()});
            try {
                cursor.moveToFirst();

                while (!cursor.isAfterLast()) {
                    String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                    JSONObject jsonObj = new JSONObject(jsonString);
                    CompletedWorkout cw = CompletedWorkout.hydrate(jsonObj);
                    cw.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                    completedWorkout.add(cw);
                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }
        } catch (JSONException e) {
            Log.e(TAG, "Error creating CompletedWorkout from json :" + e.getMessage());
        }
        return completedWorkout;
    }

    /**
     * Emits a fresh list each time the table changes through db. A row whose JSON does not parse
     * maps to null instead of ending the stream.
     */
    public Observable<List<CompletedWorkout>> rXGetAllCompletedWorkoutsBetweenDates(DateTime firstDay, DateTime lastDay) {
        String SQL_QUERY_BETWEEN_DATES =
                "SELECT * FROM " + COMPLETED_WORKOUT_TABLE + " " +
                        "WHERE " + COLUMN_CW_UPLOAD_STATE + " = ? AND " +
                        COLUMN_CW_DATE + " BETWEEN " + firstDay.getMillis() + " AND " + lastDay.getMillis() + " " +
                        "ORDER BY " + COLUMN_CW_ID + " ASC";

        // The FETCHED bind argument fills the single ? in the query, while the date bounds are
        // concatenated in as numbers.
        return db.createQuery(COMPLETED_WORKOUT_TABLE,
                SQL_QUERY_BETWEEN_DATES, UploadState.FETCHED.toString())
                .mapToList(new Func1<Cursor, CompletedWorkout>() {
                    @Override
                    public CompletedWorkout call(Cursor cursor) {
                        String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                        JSONObject jsonObj;
                        try {
                            jsonObj = new JSONObject(jsonString);
                        } catch (JSONException e) {
                            return null;
                        }

                        CompletedWorkout cw = CompletedWorkout.hydrate(jsonObj);
                        cw.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                        return cw;
                    }
                });
    }


    /**
     * Keys the map by cw_id, and a HashMap keeps no ordering. Rows whose JSON fails to parse are
     * logged and left out, and an empty result gives an empty map.
     */
    public HashMap<Long, CompletedWorkout> getCompletedWorkoutsByUploadState(UploadState state) {
        HashMap<Long, CompletedWorkout> completedWorkouts = new HashMap<>();
        try {
            Cursor cursor = database.query(COMPLETED_WORKOUT_TABLE, null, COLUMN_CW_UPLOAD_STATE + " = ?", new String[]{state.toString()}, null, null, null);
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                while (!cursor.isAfterLast()) {
                    try {
                        String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_CW_JSON));
                        JSONObject jsonObj = new JSONObject(jsonString);
                        CompletedWorkout cw = CompletedWorkout.hydrate(jsonObj);
                        cw.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));
                        long id = cursor.getLong(cursor.getColumnIndex(COLUMN_CW_ID));
                        completedWorkouts.put(id, cw);
                    } catch (JSONException ex) {
                        Log.e(TAG, "Error creating CompletedWorkout from json :" + ex.getMessage());
                    }
                    // advance even when a row fails to parse
                    cursor.moveToNext();
                }
            }
            cursor.close();
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error fetching CompletedWorkouts from db: " + ex.getMessage());
        }
        return completedWorkouts;
    }


    /**
     * Changes only the upload state of the row with this id; an unknown id updates nothing.
     */
    public void setCompletedWorkoutUploadState(long id, UploadState state) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_CW_UPLOAD_STATE, state.toString());
        try {
            db.update(COMPLETED_WORKOUT_TABLE, values, COLUMN_CW_ID + " = ?", new String[]{String.valueOf(id)});
        } catch (SQLiteException ex) {
            Log.e(TAG, "Error updating CompletedWorkout in db: " + ex.getMessage());
        }
    }

    /**
     * Removes the row with this cw_id; a missing id deletes nothing.
     */
    public void deleteCompletedWorkout(long id) {
        database.delete(COMPLETED_WORKOUT_TABLE, COLUMN_CW_ID + " = ?", new String[]{String.valueOf(id)});
    }

    /**
     * A null where clause makes SQLite delete every row while keeping the table itself.
     */
    public void deleteEverything() {
        database.delete(COMPLETED_WORKOUT_TABLE, null, null);
    }

}
