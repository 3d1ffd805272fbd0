/*
 * Asks the server whether the user's fitness-data registration is active and exposes the answer as
 * a Boolean stream. A successful response is reduced to its "active" flag, and an unsuccessful one
 * becomes a stream error.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.functions.Func1;

public class GetIsGoogleFitEnabled {

    private static final String TAG = GetIsGoogleFitEnabled.class.getSimpleName();

    public Observable<Boolean> execute() {

        // A new service proxy is made on each call from the new-API Retrofit instance.
        RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().
                getNewApiRetrofit().create(RuncoachApiV2.class);

        return apiService.getGoogleFitRegistration()
                .flatMap(new Func1<Response<JsonObject>, Observable<Boolean>>() {
                    @Override
                    public Observable<Boolean> call(Response<JsonObject> voidResponse) {
                        // isSuccessful is checked first, so the "active" field is read only from a
                        // successful response.
                        if(voidResponse.isSuccessful()) {
                            JsonObject obj = voidResponse.response;
                            return Observable.just(obj.get("active").getAsBoolean());
                        } else {
                            return Observable.error(new Throwable("API returned error"));
                        }
                    }
                });
    }
}
