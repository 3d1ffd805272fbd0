/*
 * Withdraws a high five by posting form fields with unlike set to 1 and reports the outcome
 * through a two-method Callback. The request runs on the io scheduler and the callback is invoked
 * on the AndroidSchedulers.mainThread() scheduler.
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

public class UnHighFiveUser {

    private static final String TAG = UnHighFiveUser.class.getSimpleName();

    /**
     * One of these methods is called for each execute.
     */
    public interface Callback {
        void onSuccess();
        void onFail();
    }

    public void execute(String athleteId, String type, String typeId, final Callback callback) {


        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);

        Map<String, String> formMap = new HashMap<>();
        formMap.put("athleteid", athleteId);
        formMap.put("type", type);
        formMap.put("typeID", typeId);
        formMap.put("unlike", String.valueOf(1));

        api.unHighFiveUser(formMap).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {

                        if( jsonObjectResponse.isSuccessful()) {

                            JsonObject result = jsonObjectResponse.body();

                            // Success needs both a 2xx response and a status field that matches
                            // "success" ignoring case. For example "SUCCESS" counts, while a
                            // missing status calls onFail.
                            if( result.has("status") && result.get("status").getAsString().equalsIgnoreCase("success")) {

                                callback.onSuccess();

                            } else {
                                callback.onFail();
                            }

                        } else {
                            callback.onFail();
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Network errors are reported as onFail too, so callers cannot tell them
                        // apart from a rejected request.
                        callback.onFail();
                    }
                });
    }
}
