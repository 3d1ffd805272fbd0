/*
 * Fetches a user's full statistics from the server through the old-API Retrofit client and turns
 * the JSON reply into a PPUserFullStats. execute handles the signed-in user's stats. It runs the
 * request on the io scheduler and delivers on the main-thread scheduler. On success it stamps the
 * fetch time in SharedPrefs and stores the raw response string through UserFullStatsRepository,
 * then reports to a Callback using one of three Error values. executeForUserId fetches another
 * user's stats lazily and reports through an Observable instead, with no timestamp and no storage.
 * Both paths read the same envelope: a status string, a response object and, on failure, a numeric
 * code.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchUserFullStats {

    private static final String TAG = FetchUserFullStats.class.getSimpleName();

    /**
     * Receives the response string of a successful fetch. Only execute writes to it, after the
     * stats have parsed and before onSuccess runs.
     */
    private UserFullStatsRepository userFullStatsRepository = new UserFullStatsRepository();

    /**
     * Coarse failure kinds for Callback.onError. HTTP failures, envelope failures and parse
     * failures all fold into these three.
     */
    public enum Error {
        GENERAL, BAD_TOKEN, NO_INTERNET
    }

    /**
     * execute calls this on the scheduler from AndroidSchedulers.mainThread(), passing either the
     * parsed stats or an Error.
     */
    public interface Callback {
        void onSuccess(PPUserFullStats ppUserFullStats);
        void onError(Error error);
    }

    public void execute(final Callback callback) {
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
        // A new API proxy is created on every call from the shared adapter's old-API Retrofit
        // instance.
        api
                .getFullStats()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                               @Override
                               public void call(final Response<JsonObject> jsonObjectResponse) {
                                   // A non-2xx HTTP reply is reported as GENERAL. Envelope
                                   // failures below can instead yield BAD_TOKEN or NO_INTERNET.
                                   if (!jsonObjectResponse.isSuccessful()) {
                                       callback.onError(Error.GENERAL);
                                   } else {
                                       final JsonObject result = jsonObjectResponse.body();
                                       SafeJsonObject json = new SafeJsonObject(result);
                                       final String status = json.getString("status");
                                       SafeJsonObject response = json.getSafeJsonObject("response");
                                       // The envelope succeeds only when status is exactly
                                       // "success" and a response object is present. If either
                                       // check fails, control goes to the code check.
                                       if (status.equals("success")&& response!=null) {
                                           String responseString = response.toString();
                                           // The timestamp is in seconds (millis / 1000, so
                                           // 12345678 ms gives 12345). It is written before
                                           // parsing, so it advances even when parsing then fails.
                                           SharedPrefs.setUserFullStatsTimestamp(DateTime.now().getMillis() / 1000);
                                           try {
                                               // PPUserFullStats is built from an org.json
                                               // JSONObject, so the Gson subtree is converted
                                               // through its string form.
                                               JSONObject jsonObject = new JSONObject(responseString);
                                               PPUserFullStats stats = new PPUserFullStats(jsonObject);
                                               // The string is stored only after the constructor
                                               // has succeeded, so a reply that throws
                                               // JSONException is never cached.
                                               userFullStatsRepository.put(responseString);
                                               callback.onSuccess(stats);
                                           } catch (JSONException e) {
                                               e.printStackTrace();
                                               Log.e(TAG,"Unable to parse from gson->JSON for full user stats");
                                               callback.onError(Error.GENERAL);
                                           }
                                       } else {
                                           // Expired or invalid token most likely
                                           if (json.getInt("code") == 91) {
                                               Log.e(TAG, "Expired or invalid token");
                                               // Only code 91 gives BAD_TOKEN. Every other failing
                                               // envelope is reported as NO_INTERNET on the next
                                               // line.
                                               callback.onError(Error.BAD_TOKEN);
                                           } else callback.onError(Error.NO_INTERNET);
                                       }
                                   }
                               }
                           }
                        , new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Errors raised by the request stream itself, such as a failed connection,
                        // all map to GENERAL.
                        callback.onError(Error.GENERAL);
                    }
                });
    }

    /**
     * defer runs the factory once per subscription, so each subscriber triggers a new request. No
     * scheduler is set here, so the caller decides where the request and parsing run. Failures
     * arrive as plain Throwables whose messages stand in for the Error values.
     */
    public Observable<PPUserFullStats> executeForUserId(final String userId) {
        return Observable.defer(new Func0<Observable<PPUserFullStats>>() {
            @Override
            public Observable<PPUserFullStats> call() {
                // An AsyncSubject emits its value only after onCompleted, and it replays that last
                // value and the terminal event to late subscribers. For that reason onNext must
                // always be followed by onCompleted.
                final AsyncSubject<PPUserFullStats> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                api
                        .getFullStatsForUserId(userId)
                        .subscribe(new Action1<Response<JsonObject>>() {
                                       @Override
                                       public void call(final Response<JsonObject> jsonObjectResponse) {
                                           if (!jsonObjectResponse.isSuccessful()) {
                                               // A non-2xx reply fails with the bare message
                                               // "Error". The other failures use "General Error",
                                               // "Bad Token" or "No Internet", so subscribers can
                                               // only tell them apart by message text.
                                               async.onError(new Throwable("Error"));
                                           } else {
                                               final JsonObject result = jsonObjectResponse.body();
                                               SafeJsonObject json = new SafeJsonObject(result);
                                               final String status = json.getString("status");
                                               SafeJsonObject response = json.getSafeJsonObject("response");
                                               if (status.equals("success") && response != null) {
                                                   String responseString = response.toString();
                                                   try {
                                                       JSONObject jsonObject = new JSONObject(responseString);
                                                       PPUserFullStats stats = new PPUserFullStats(jsonObject);
                                                       async.onNext(stats);
                                                       async.onCompleted();
                                                   } catch (JSONException e) {
                                                       e.printStackTrace();
                                                       Log.e(TAG,"Unable to parse from gson->JSON for full user stats");
                                                       async.onError(new Throwable("General Error"));
                                                   }
                                               } else {
                                                   // Expired or invalid token most likely
                                                   if (json.getInt("code") == 91) {
                                                       Log.e(TAG, "Expired or invalid token");
                                                       async.onError(new Throwable("Bad Token"));
                                                   } else async.onError(new Throwable("No Internet"));
                                               }
                                           }
                                       }
                                   }
                                , new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // Stream errors are forwarded unchanged, unlike the wrapped Throwables
                            // above.
                            async.onError(throwable);
                        }
                    });

                // The subject is returned before the request finishes, and it holds the outcome
                // for whoever subscribes.
                return async;
            }
        });
    }
}
