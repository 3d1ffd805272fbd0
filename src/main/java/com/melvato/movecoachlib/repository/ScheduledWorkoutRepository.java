package com.melvato.movecoachlib.repository;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.melvato.movecoachlib.RuncoachDatabase;
import com.melvato.movecoachlib.SqlBriteSingleton;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.util.Log;
import com.squareup.sqlbrite.BriteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

/**
 * Workouts are stored as JSON blobs keyed by sw_id. The scheduled date is kept as epoch millis so
 * that range queries compare numbers. Writes go through BriteDatabase, so rx queries on this table
 * re-emit; deleteEverything uses the plain handle and does not re-trigger them.
 */
public class ScheduledWorkoutRepository {



    /*
    Table information
     */
    public static final String SCHEDULED_WORKOUT_TABLE  = "scheduled_workouts";
    public static final String COLUMN_SW_ID             = "sw_id";
    public static final String COLUMN_SW_JSON           = "sw_json";
    public static final String COLUMN_SW_DATE           = "sw_date";
    public static final String COLUMN_REFRESHED_DATE_MILLIS = "refreshed_date_millis";

    /*
    Internal use
     */
    private static final String TAG = ScheduledWorkoutRepository.class.getSimpleName();
    private String[] allColumns = {COLUMN_SW_ID, COLUMN_SW_JSON, COLUMN_SW_DATE, COLUMN_REFRESHED_DATE_MILLIS };
    private RuncoachDatabase dbHelper = RuncoachDatabase.getHelper();
    private SQLiteDatabase database = dbHelper.getWritableDatabase();
    private BriteDatabase db = SqlBriteSingleton.getInstance().getDb();


    /**
     ** Method to store a ScheduledWorkout in the database
     * @param scheduledWorkout ScheduledWorkout to store in database
     */
    public void storeScheduledWorkout(ScheduledWorkout scheduledWorkout){
        /*
        Create new values to be put into the db
         */
        ContentValues values = new ContentValues();
        values.put(COLUMN_SW_ID, scheduledWorkout.id());
        values.put(COLUMN_SW_JSON, scheduledWorkout.dehydrate().toString());
        // dateScheduled must be a string DateTime.parse accepts. Otherwise an
        // IllegalArgumentException escapes, because only SQLiteException is caught.
        values.put(COLUMN_SW_DATE, DateTime.parse(scheduledWorkout.dateScheduled()).getMillis());
        values.put(COLUMN_REFRESHED_DATE_MILLIS, scheduledWorkout.getmRefreshedDate());
        try{
            // CONFLICT_REPLACE replaces a row that conflicts on a table constraint instead of
            // failing the insert.
            db.insert(SCHEDULED_WORKOUT_TABLE, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (SQLiteException e){

            Log.e(TAG, "Error inserting ScheduledWorkout in db: " + e.getMessage());
        }
    }

    /**
     * Unlike storeScheduledWorkout, this also removes any other workout scheduled at the exact
     * same millisecond. For example, storing id "b" on date X removes an existing id "a" on X,
     * leaving one row for X.
     */
    public void deleteThenStoreScheduledWorkout(ScheduledWorkout scheduledWorkout){
        /*
        Create new values to be put into the db
         */
        ContentValues values = new ContentValues();
        values.put(COLUMN_SW_ID, scheduledWorkout.id());
        values.put(COLUMN_SW_JSON, scheduledWorkout.dehydrate().toString());
        values.put(COLUMN_SW_DATE, DateTime.parse(scheduledWorkout.dateScheduled()).getMillis());
        values.put(COLUMN_REFRESHED_DATE_MILLIS, scheduledWorkout.getmRefreshedDate());
        /*
        Delete rows with the same id or the same date before inserting
         */
        try{
            // The date argument uses the same parsed millis as the inserted value, so it matches
            // rows written by this class.
            db.delete(SCHEDULED_WORKOUT_TABLE, //table
                    COLUMN_SW_ID + " = ? OR " + COLUMN_SW_DATE + " = ?",
                    scheduledWorkout.id(), String.valueOf((DateTime.parse(scheduledWorkout.dateScheduled()).getMillis())));
        }
        catch (SQLiteException e){
            Log.e(TAG, "Error deleting ScheduledWorkout in db BEFORE inserting new ones: " + e.getMessage());
        }

        // The insert still runs if the delete failed, since each step has its own try.
        try {
            db.insert(SCHEDULED_WORKOUT_TABLE,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        }catch (SQLiteException e){
            Log.e(TAG, "Error inserting ScheduledWorkout in db AFTER deleting old ones: " + e.getMessage());
        }


    }

    /**
     * Method to update a ScheduledWorkout in the database
     * @param id long, ID of ScheduledWorkout to updated in db
     * @param scheduledWorkout ScheduledWorkout that will replace
     */
    public void updateScheduledWorkout(long id, ScheduledWorkout scheduledWorkout){
        /*
         * Create new values to be put into the db
         */
        ContentValues values = new ContentValues();
        // The row is selected by the id parameter, but sw_id is also overwritten with
        // scheduledWorkout.id(), so the stored id can change.
        values.put(COLUMN_SW_ID, scheduledWorkout.id());
        values.put(COLUMN_SW_JSON, scheduledWorkout.dehydrate().toString());
        values.put(COLUMN_SW_DATE, DateTime.parse(scheduledWorkout.dateScheduled()).getMillis());
        values.put(COLUMN_REFRESHED_DATE_MILLIS, scheduledWorkout.getmRefreshedDate());
        /*
        DO AN UPDATE OPERATION
         */
        try{
            db.update (SCHEDULED_WORKOUT_TABLE, //table
                    values,// column/value
                    COLUMN_SW_ID + " = ?",
                    new String[] {String.valueOf(id)}); //selection args
        } catch (SQLiteException e){
            Log.e(TAG, "Error updating ScheduledWorkout in db: " + e.getMessage());
        }
    }

    /**
     * Based on a ScheduledWorkout's recordId, fetch the ScheduledWorkout
     * @param id long, ID of ScheduledWorkout to fetch
     * @return ScheduledWorkout represented by the recordId
     */
    public ScheduledWorkout getScheduledWorkout(long id){
        /*
        Select the ScheduledWorkout at given recordID
         */
        ScheduledWorkout result = null;
        try {
            Cursor cursor = database.query(SCHEDULED_WORKOUT_TABLE,
                    null,                       //columns
                    COLUMN_SW_ID + " = ?",      // selection
                    new String[]{String.valueOf(id)}, //selection args
                    null,                              //groupby
                    null,                              //having
                    null);                             //orderby
            /*
            Check if something returned in result
             */
            if (cursor.moveToFirst() && cursor.getCount() > 0){

                try{
                    String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_SW_JSON));
                    JSONObject jsonObj = new JSONObject(jsonString);
                    result = ScheduledWorkout.hydrate(jsonObj);
                    // The refreshed date comes from its own column and overrides whatever the JSON
                    // blob held.
                    result.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));

                }catch (JSONException e){
                    Log.e(TAG, "Error creating ScheduledWorkout from json :" + e.getMessage());
                }

            }
            cursor.close();

        } catch (SQLiteException e){
            Log.e(TAG, "Error fetching ScheduledWorkout from db: " + e.getMessage());
        }
        /*
        Return the result
         */
        return result;
    }

    /**
     * Method to delete a ScheduledWorkout in the database
     * @param scheduledWorkout ScheduledWorkout that will be deleted
     */
    public void deleteScheduledWorkout(ScheduledWorkout scheduledWorkout) {
        // Delete statement
        int rowsAffected = db.delete(SCHEDULED_WORKOUT_TABLE,
            COLUMN_SW_ID + " = ?", // constraints for delete
            scheduledWorkout.id()); // values for constraints

        // rowsAffected has the amount of deleted rows
        android.util.Log.i(TAG, "Deleted " + rowsAffected + " rows after calling deleteScheduledWorkout");
    }

    /**
     * Same as the ScheduledWorkout overload, but takes the raw sw_id string.
     */
    public void deleteScheduledWorkout(String ID) {

        // Delete statement
        int rowsAffected = db.delete(SCHEDULED_WORKOUT_TABLE,
                COLUMN_SW_ID + " = ?", // constraints for delete
                ID); // values for constraints

        // rowsAffected has the amount of deleted rows
        android.util.Log.i(TAG, "Deleted " + rowsAffected + " rows after calling deleteScheduledWorkout");

    }

    /**
     * BETWEEN includes both ends. With firstDay at 00:00 and lastDay at the next 00:00, a workout
     * at exactly the second midnight is included. No ORDER BY is applied. A JSON error ends the
     * loop, and the workouts read so far are returned.
     */
    public ArrayList<ScheduledWorkout> getAllScheduledWorkoutsBetweenDates(DateTime firstDay, DateTime lastDay) {
        /*
        Create date range query
         */
        ArrayList<ScheduledWorkout> workouts = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only long millis are concatenated into the SQL, never caller strings.
            String SQL_QUERY_BETWEEN_DATES = "SELECT * FROM " + SCHEDULED_WORKOUT_TABLE + " WHERE " + COLUMN_SW_DATE + " BETWEEN " + firstDay.getMillis() + " AND " + lastDay.getMillis();
            cursor = database.rawQuery(SQL_QUERY_BETWEEN_DATES, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()){
                /*
                From the cursor extract the ScheduledWorkout json and store it in new ScheduledWorkout
                 */
                String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_SW_JSON));
                JSONObject jsonObj = new JSONObject(jsonString);
                ScheduledWorkout scheduledWorkout = ScheduledWorkout.hydrate(jsonObj);
                scheduledWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));

                /*
                Add ScheduledWorkout to the list and move on to the next row
                 */
                workouts.add(scheduledWorkout);
                cursor.moveToNext();
            }
        }catch (JSONException e){
            Log.e(TAG, "Error creating ScheduledWorkout from json :" + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return workouts;

    }

    /**
     * Re-emits the whole list every time the table is changed through BriteDatabase. The same
     * inclusive BETWEEN range applies.
     */
    public Observable<List<ScheduledWorkout>> rXGetAllScheduledWorkoutsBetweenDates(DateTime firstDay, DateTime lastDay){


        String SQL_QUERY_BETWEEN_DATES = "SELECT * FROM " + SCHEDULED_WORKOUT_TABLE + " WHERE " + COLUMN_SW_DATE + " BETWEEN " + firstDay.getMillis() + " AND " + lastDay.getMillis();

        return db.createQuery(SCHEDULED_WORKOUT_TABLE, SQL_QUERY_BETWEEN_DATES, null).mapToList(new Func1<Cursor, ScheduledWorkout>() {
            @Override
            public ScheduledWorkout call(Cursor cursor) {

                    String jsonString = cursor.getString(cursor.getColumnIndex(COLUMN_SW_JSON));
                    JSONObject jsonObj = null;
                    try {
                        jsonObj = new JSONObject(jsonString);
                    } catch (JSONException e) {
                        Log.e(TAG, "Error creating ScheduledWorkout from json :" + e.getMessage());
                        return null;
                    }
                    ScheduledWorkout scheduledWorkout = ScheduledWorkout.hydrate(jsonObj);
                    scheduledWorkout.setmRefreshedDate(cursor.getLong(cursor.getColumnIndex(COLUMN_REFRESHED_DATE_MILLIS)));

                return scheduledWorkout;
            }
        }).map(new Func1<List<ScheduledWorkout>, List<ScheduledWorkout>>() {
            @Override
            public List<ScheduledWorkout> call(List<ScheduledWorkout> workouts) {
                List<ScheduledWorkout> result = new ArrayList<>();
                for (ScheduledWorkout workout : workouts) {
                    if (workout != null) {
                        result.add(workout);
                    }
                }
                return result;
            }
        });
    }


    public void deleteEverything() {
        // A null where clause deletes every row.
        database.delete(SCHEDULED_WORKOUT_TABLE, null, null);
    }
}
