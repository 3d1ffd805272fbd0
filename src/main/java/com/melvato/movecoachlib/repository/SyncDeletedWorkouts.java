/*
 * Fetches the workouts deleted on the server since the stored deleted-workout timestamp and
 * removes them from the local completed-workout store. execute is fire-and-forget: the request
 * runs on the io scheduler, the handler runs on a new thread, and failures are ignored. Only a
 * successful response with status "success" and a response object advances the timestamp, so any
 * other outcome repeats the same query next time.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class SyncDeletedWorkouts {

    private static final String TAG = SyncDeletedWorkouts.class.getSimpleName();

    public void execute() {
        // Built from getOldApiRetrofit, not from the newer API client.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

        api.getDeletedWorkouts(SharedPrefs.getDeletedWorkoutTimestamp()).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {

                        if( jsonObjectResponse.isSuccessful()) {

                            JsonObject result = jsonObjectResponse.body();

                            SafeJsonObject json = new SafeJsonObject(result);

                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response") ;

                            if( status.equals("success") && response != null ) {
                                // Store "lastQuery" as the new deleted-workout timestamp,
                                // then remove the workouts listed in "deletedIDs" locally
                                updateLastQueriedTimestamp(response);
                                deleteOldRecords(response);
                            }

                        }

                    }
                }, new Action1<Throwable>() {
                    // Errors are swallowed. The stored timestamp is unchanged, so the next execute
                    // asks for the same window again.
                    @Override
                    public void call(Throwable throwable) {

                    }
                });
    }



    private void updateLastQueriedTimestamp(SafeJsonObject safeJsonObject) {

        long timestamp = safeJsonObject.getLong("lastQuery");

        // A zero lastQuery leaves the stored timestamp unchanged rather than resetting the window.
        if( timestamp != 0 )
            SharedPrefs.setDeletedWorkoutTimestamp(timestamp);
    }

    private ArrayList<Long> deleteOldRecords(SafeJsonObject safeJsonObject) {
        CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
        ArrayList<Long> deletedIDs = new ArrayList<>();

        JsonArray deletedIDArray = safeJsonObject.getJsonArray("deletedIDs");

        // Each ID is deleted on its own through a new CompletedWorkoutRepository, and the
        // collected IDs are returned.
        for( int i=0; i<deletedIDArray.size(); i++ ) {
            long id = deletedIDArray.get(i).getAsLong();
            deletedIDs.add(id);
            completedWorkoutRepository.deleteCompletedWorkout(id);
        }

        return deletedIDs;
    }

}
