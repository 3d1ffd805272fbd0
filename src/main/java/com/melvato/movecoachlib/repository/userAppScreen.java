/*
 * Reports a viewed app screen to the API with the platform fixed to "Android" and answers through
 * a two-method callback instead of an Observable. The request runs on the io scheduler and the
 * callback is invoked on the main thread.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonObject;

import retrofit2.Response;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class userAppScreen {

    private static final String TAG = userAppScreen.class.getSimpleName();

    public interface Callback {
        void onSuccess();
        void onFail();
    }

    /**
     * The request starts immediately on this call; there is no handle for cancelling it.
     */
    public void execute(String screen, final Callback callback) {
        RuncoachApiV2 apiRetrofit = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

        apiRetrofit.userAppScreen(screen, "Android").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> response) {
                        if (response.isSuccessful()) {

                            JsonObject object = response.body();
                            // Success needs a 2xx status and a "status" field equal to "success"
                            // in any case; a missing field counts as failure.
                            if (object.has("status") && object.get("status").getAsString().equalsIgnoreCase("success")) {
                                callback.onSuccess();
                            } else {
                                callback.onFail();
                            }
                        } else {
                            callback.onFail();
                        }
                    }
                },
                new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Network errors, HTTP errors and a non-success status all call onFail
                        // with no detail, so the caller cannot tell them apart.
                        callback.onFail();
                    }
                }
        );
    }
}
