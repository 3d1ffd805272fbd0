/*
 * Loads full user profiles from the old API: the signed-in user's through execute with a callback,
 * and another user's by id through executeForUserId as an observable. execute runs on the io
 * scheduler and delivers on the main thread. On success it records a fetch timestamp in
 * SharedPrefs, builds a PPUserFullProfile and writes the raw response JSON to its
 * UserFullProfileRepository before calling onSuccess. executeForUserId neither caches nor
 * timestamps; it only builds the model and ends an AsyncSubject. Both read the same
 * status/response/code envelope and single out code 91.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchUserFullProfile {

    private static final String TAG = FetchUserFullProfile.class.getSimpleName();

    /**
     * Created per FetchUserFullProfile in the constructor; only execute writes to it.
     */
    private UserFullProfileRepository userFullProfileRepository;

    /**
     * execute reports its outcome through these methods, on the main thread because of observeOn.
     */
    public interface Callback {
        void onSuccess(PPUserFullProfile user);
        void onError(Error error);
    }

    /**
     * GENERAL covers HTTP failures and thrown errors, BAD_TOKEN covers envelope code 91, and
     * NO_INTERNET covers every other envelope failure.
     */
    public enum Error {
        GENERAL,
        BAD_TOKEN,
        NO_INTERNET;
    }

    public FetchUserFullProfile(){
        userFullProfileRepository = new UserFullProfileRepository();
    }

    public void execute(final Callback callback){
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
                .create(RuncoachApiV2.class);

        api.getFullProfile()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
            @Override
            public void call(Response<JsonObject> jsonObjectResponse) {

                // The early return keeps an unsuccessful reply from being parsed.
                if(!jsonObjectResponse.isSuccessful()){
                    callback.onError(Error.GENERAL);
                    return;
                }
                JsonObject result = jsonObjectResponse.body();
                SafeJsonObject json = new SafeJsonObject(result);
                String status = json.getString("status");
                SafeJsonObject response = json.getSafeJsonObject("response");
                if(status.equals("success") && response != null) {
                    // Stored in whole seconds because integer division drops the milliseconds; for
                    // example, 5,999 ms gives 5.
                    SharedPrefs.setUserFullProfileTimestamp(DateTime.now().getMillis()/1000);
                    PPUserFullProfile user = PPUserFullProfile.newInstance(response);
                    // The model is built before the raw JSON is cached, and both happen before
                    // onSuccess, so the callback can rely on the repository already holding this
                    // profile.
                    userFullProfileRepository.put(response.toString());
                    callback.onSuccess(user);
                } else {
                    // Code 91 gives BAD_TOKEN; any other code, such as 0, gives NO_INTERNET.
                    int code = json.getInt("code");
                    if(code == 91){
                        Log.e(TAG, "Expired or invalid token");
                        callback.onError(Error.BAD_TOKEN);
                    } else {
                        callback.onError(Error.NO_INTERNET);
                    }

                }

            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                // The throwable is discarded; callers learn only GENERAL.
                callback.onError(Error.GENERAL);
            }
        });

    }


    /**
     * Builds a new request per subscription; the profile is not stored in the repository and no
     * timestamp is written.
     */
    public Observable<PPUserFullProfile> executeForUserId(final String userId){
        return Observable.defer(new Func0<Observable<PPUserFullProfile>>() {
            @Override
            public Observable<PPUserFullProfile> call() {
                final AsyncSubject<PPUserFullProfile> async = AsyncSubject.create();;

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit()
                        .create(RuncoachApiV2.class);

                api.getOtherUserFullProfile(userId).subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // A non-2xx reply ends the subject with the message "Error".
                        if(!jsonObjectResponse.isSuccessful()) {
                            async.onError(new Throwable("Error"));
                        } else {
                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject(result);
                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");

                            if(status.equals("success") && response != null) {
                                // Logs the whole profile JSON at debug level.
                                Log.d(TAG, "Full user profile fetched: "+response.toString());
                                PPUserFullProfile user = PPUserFullProfile.newInstance(response);

                                async.onNext(user);
                                async.onCompleted();
                            } else {
                                int code = json.getInt("code");
                                if(code == 91){
                                    Log.e(TAG, "Expired or invalid token");
                                    // The message here is "Expired Token", not the "Bad Token"
                                    // used by the other fetchers in this package, so code that
                                    // matches error messages must handle both.
                                    async.onError(new Throwable("Expired Token"));
                                } else {
                                    async.onError(new Throwable("No Internet"));
                                }
                            }

                        }

                    }

                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Failures of the request itself are forwarded unchanged.
                        async.onError(throwable);
                    }
                });

                return async;
            }
        });

    }


}
