/*
 * Posts the pending push token stored in SharedPrefs, together with the app's package name, to the
 * push-registration endpoint and reports the outcome as a single Boolean. Observable.defer builds
 * the request per subscription, so the token is read when a caller subscribes, not when
 * registerToken is called. An AsyncSubject carries the result of the inner Retrofit subscription
 * to the returned Observable. On success the token moves from the pending slot to the last-used
 * slot.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.google.gson.JsonObject;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class RegisterFirebaseToken {
    private static final String TAG = RegisterFirebaseToken.class.getSimpleName();
    public Observable<Boolean> registerToken() {

        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {

                // AsyncSubject emits only its final value, and only after onCompleted, so a
                // subscriber that attaches after the response has arrived still receives the
                // result.
                final AsyncSubject<Boolean> async = AsyncSubject.create();

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                JsonObject jsonObject = new JsonObject();

                // Read inside the deferred block and captured as final, so the success handler
                // stores exactly the value that was posted.
                final String token = SharedPrefs.getUnregisteredFirebaseToken();
                jsonObject.addProperty("deviceToken", token);
                jsonObject.addProperty("packageName", App.getContext().getPackageName());

                Log.i(TAG, "posting firebase token..");

                api.registerForPushNotifications(jsonObject)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                Log.i(TAG, "Checking response..");
                                Log.i(TAG, "success = " + jsonObjectResponse.isSuccessful());
                                if (jsonObjectResponse.isSuccessful()) {

                                    // Only on success does the posted token become the last used
                                    // one, also when an earlier post's success has cleared the
                                    // pending one. Clearing it leaves nothing pending to register.
                                    SharedPrefs.setLastUsedFirebaseToken(token);
                                    SharedPrefs.setUnregisteredFirebaseToken(null);
                                }

                                // An unsuccessful response is reported as false through onNext
                                // rather than as an error; only failures delivered to the error
                                // action reach onError.
                                async.onNext(jsonObjectResponse.isSuccessful());
                                async.onCompleted();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                // Forwarded after printing, so subscribers see the failure, and
                                // the pending token stays stored for a later attempt.
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });

    }
}
