/*
 * Sends a "high five" for an activity item to the server as form fields and reports the outcome
 * through a two-method callback. The request runs on the io scheduler, and the callback is invoked
 * on the main thread. Success requires both a successful HTTP response and a body status of
 * "success".
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class HighFiveUser {
    private static final String TAG = HighFiveUser.class.getSimpleName();

    public void execute(String athleteId, String type, String typeId, final Callback callback) {

        // Uses the old-API Retrofit instance, unlike most other requests in this package.
        RuncoachApiV2 apiV2 = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        // Form keys are sent exactly as written, including the mixed-case "typeID".
        Map<String,String> form = new HashMap<>();
        form.put("athleteid", athleteId);
        form.put("type", type);
        form.put("typeID", typeId);

        apiV2.highFiveUser(form)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        if (jsonObjectResponse.isSuccessful()) {
                            JsonObject obj = jsonObjectResponse.body();
                            // The status text is compared case-insensitively, so "SUCCESS" also
                            // counts. A missing status field, or any other value, falls through to
                            // onFail.
                            if (obj.has("status") && obj.get("status").getAsString().equalsIgnoreCase("success")){
                                callback.onSuccess();
                                return;
                            }
                        }
                        // Reached for any non-2xx response and for a 2xx body without a success
                        // status.
                        callback.onFail();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Transport or parsing errors are reported the same way as a rejected
                        // request.
                        callback.onFail();
                    }
                });
    }

    /**
     * Exactly one of the two methods is called per execute call.
     */
    public interface Callback {
        void onSuccess();
        void onFail();
    }
}
