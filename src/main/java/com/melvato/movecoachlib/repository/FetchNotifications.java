/*
 * Fetches notification data from the newer API host, caches the raw response JSON in a
 * NotificationsRepository, records the fetch time, and emits the parsed NotificationData. The
 * request runs on the io scheduler and its callbacks run on the Android main thread, so both the
 * AsyncSubject and the repository write are handled on that thread. Observable.defer means each
 * subscription sends a new request.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchNotifications {
    private static final String TAG = FetchNotifications.class.getSimpleName();

    /**
     * Created once in the constructor and shared by every execute call on this instance.
     */
    private NotificationsRepository notificationsRepository;

    public FetchNotifications() {
        this.notificationsRepository = new NotificationsRepository();
    }

    public Observable<NotificationData> execute(final String sinceTimestamp) {
        return Observable.defer(new Func0<Observable<NotificationData>>() {
            @Override
            public Observable<NotificationData> call() {
                final AsyncSubject<NotificationData> async = AsyncSubject.create();
                RuncoachRestAdapter restAdapter = RuncoachRestAdapter.getInstance();
                RuncoachApiV2 api = restAdapter.getNewApiRetrofit().create(RuncoachApiV2.class);
                api.getNotifications().subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                    new Action1<Response<JsonObject>>() {
                        @Override
                        public void call(Response<JsonObject> jsonObjectResponse) {
                            // For a non-2xx reply, the error body text becomes the error message,
                            // falling back to the HTTP status message if reading the body throws
                            // IOException. The early return keeps the success path from running.
                            if (!jsonObjectResponse.isSuccessful()) {
                                String errorText;
                                try {
                                    errorText = jsonObjectResponse.errorBody().string();
                                } catch (IOException e) {
                                    errorText = jsonObjectResponse.message();
                                }
                                async.onError(new Throwable(errorText));
                                return;
                            }

                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject(result);

                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");

                            // Success needs a "success" status and a response object; anything
                            // else drops to the code check below.
                            if (status.equals("success") && response != null) {
                                String responseString = response.toString();
                                try {
                                    // The Gson tree is reparsed with org.json because
                                    // NotificationData takes a JSONObject; the same JSONObject is
                                    // then written back to text for the cache.
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    NotificationData data = new NotificationData(jsonObject);
                                    notificationsRepository.put(jsonObject.toString());
                                    // The order is cache, then timestamp, then emission, and a
                                    // parse failure skips all three. The timestamp is stored as a
                                    // string of whole seconds, so 12,345 ms gives "12".
                                    SharedPrefs.setNotificationTimestamp(DateTime.now().getMillis() / 1000 + "");
                                    async.onNext(data);
                                    async.onCompleted();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for notification data");
                                    async.onError(new Throwable("General Error"));
                                }
                            } else {
                                // Code 91 is reported as "Bad Token"; every other failed status as
                                // "No Internet".
                                if (json.getInt("code") == 91) {//expired/invalid token
                                    Log.e(TAG, "Expired or invalid token");
                                    async.onError(new Throwable("Bad Token"));
                                } else {
                                    async.onError(new Throwable("No Internet"));
                                }
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Failures of the request itself, delivered on the main thread, are
                            // forwarded unchanged.
                            async.onError(throwable);
                        }
                    });
                return async;
            }
        });
    }
}
