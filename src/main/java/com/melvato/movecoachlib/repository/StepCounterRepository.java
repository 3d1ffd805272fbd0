/*
 * Stores step-count readings in APP_PREFS as two Gson-serialised JSON lists: a working list that
 * deleteRecords empties and a backup list that deleteRecords leaves alone. saveStepCountRecord
 * reads both lists, appends the new reading to each and writes them back, skipping a reading whose
 * step count equals the last one saved. The last saved count is kept under its own key, so that
 * duplicate check survives restarts.
 */
package com.melvato.movecoachlib.repository;

import android.content.SharedPreferences;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.StepCountRecord;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class StepCounterRepository {

    private final static String PREF_STEP_COUNTER =  "PREF_STEP_COUNTER";
    private final static String PREF_STEP_COUNTER_BACKUP =  "PREF_STEP_COUNTER_BACKUP";
    private final static String PREF_STEP_COUNTER_LAST_VALUE =  "PREF_STEP_COUNTER_LAST_VALUE";
    private static final String TAG = StepCounterRepository.class.getSimpleName();
    /**
     * Created eagerly; the private constructor leaves getInstance as the only way to obtain it.
     */
    private static StepCounterRepository instance = new StepCounterRepository();


    public static StepCounterRepository getInstance() {
        return instance;
    }

    private StepCounterRepository() {

    }



    public void saveStepCountRecord(StepCountRecord stepCountRecord) {

        List<StepCountRecord> recordList = getRecords();
        List<StepCountRecord> recordListBackup = getBackupRecords();

        if(recordList == null) recordList = new ArrayList<>();
        if(recordListBackup == null) recordListBackup = new ArrayList<>();


        // Defaults to -1 when nothing is stored, so the first reading is kept. Example: readings
        // of 100, 100 and 120 steps in a row store only 100 and 120.
        long lastStepCountValue = getLastStepCountValue();

        if( lastStepCountValue != stepCountRecord.getStepsTaken()) {
            setLastStepCountValue(stepCountRecord.getStepsTaken());

            recordList.add(stepCountRecord);
            SharedPreferences prefs = App.getContext().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);
            Gson gson = new Gson();
            // apply writes asynchronously, and the two lists are written by separate edits, so
            // they are not updated atomically.
            prefs.edit().putString(PREF_STEP_COUNTER, gson.toJson(recordList)).apply();

            recordListBackup.add(stepCountRecord);
            prefs.edit().putString(PREF_STEP_COUNTER_BACKUP, gson.toJson(recordListBackup)).apply();

        }
    }


    public List<StepCountRecord> getRecords() {
        SharedPreferences prefs = App.getContext().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type collectionType = new TypeToken<List<StepCountRecord>>(){}.getType();

        // Gson returns null for an empty string, so a missing key, or a list cleared by
        // deleteRecords, reads as an empty list.
        List<StepCountRecord> recordList = gson.fromJson(prefs.getString(PREF_STEP_COUNTER, ""), collectionType);

        if( recordList != null ) {
            return recordList;
        }

        return new ArrayList<>();
    }

    public List<StepCountRecord> getBackupRecords() {

        SharedPreferences prefs = App.getContext().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);
        Gson gson = new Gson();
        Type collectionType = new TypeToken<List<StepCountRecord>>(){}.getType();

        List<StepCountRecord> recordList =  gson.fromJson(prefs.getString(PREF_STEP_COUNTER_BACKUP, ""), collectionType);
        if( recordList != null )
            return recordList;

        return new ArrayList<>();


    }

    public void deleteRecords() {
        SharedPreferences prefs = App.getContext().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);
        // Only the working list is cleared. The backup list and the last step count are kept, so a
        // repeated count is still skipped after clearing.
        prefs.edit().putString(PREF_STEP_COUNTER, "").apply();

    }



    private void setLastStepCountValue(long stepCountValue) {
        SharedPreferences prefs = App.getContext().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);
        prefs.edit().putLong(PREF_STEP_COUNTER_LAST_VALUE, stepCountValue).apply();
    }

    private long getLastStepCountValue() {
        SharedPreferences prefs = App.getContext().getSharedPreferences("APP_PREFS", android.content.Context.MODE_PRIVATE);

        return prefs.getLong(PREF_STEP_COUNTER_LAST_VALUE, -1);

    }
}
