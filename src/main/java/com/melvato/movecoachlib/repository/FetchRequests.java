/*
 * Downloads the user's requests list from the new API and stores its messages array, as a JSON
 * string, in RequestsRepository. Both entry points build a fresh RuncoachApiV2 from the new-API
 * Retrofit, run getRequests on the io scheduler and deliver the reply on the main thread. A reply
 * is stored only when it is an HTTP success, its status is "success" and it carries a response
 * object; the messages array is then written to the repository. execute fires and forgets, while
 * executeWithObservable reports through a Boolean observable whether anything was stored.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchRequests {

    private static final String TAG = FetchRequests.class.getSimpleName();
    /**
     * Obtained from RequestsRepository.getInstance() once per FetchRequests; each successful fetch
     * overwrites the stored value through put.
     */
    private RequestsRepository requestsRepository;

    public FetchRequests() {
        this.requestsRepository = RequestsRepository.getInstance();
    }

    public void execute(){



        // A new service proxy is created on every call, so no Retrofit service object is kept
        // between fetches.
        RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

        // subscribeOn moves the network call onto the io scheduler, and observeOn makes both
        // callbacks below run on the main thread.
        api.getRequests()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Response<JsonObject>>() {
                    @Override
                    public void call(Response<JsonObject> jsonObjectResponse) {
                        // Non-2xx replies are dropped here: nothing is stored and the caller is
                        // not told.
                        if(jsonObjectResponse.isSuccessful()){
                            JsonObject result = jsonObjectResponse.body();
                            SafeJsonObject json = new SafeJsonObject(result);
                            String status = json.getString("status");
                            SafeJsonObject response = json.getSafeJsonObject("response");
                            if(status.equals("success") && response != null){
                                // The body is a Gson tree; it is reserialised and reparsed with
                                // org.json so that optJSONArray can be used.
                                String responseString = response.toString();
                                try {
                                    JSONObject jsonObject = new JSONObject(responseString);
                                    JSONArray messages = jsonObject.optJSONArray("messages");
                                    // A missing or non-array messages entry is stored as "[]". For
                                    // example, {"messages":null} stores the empty array, so the
                                    // repository is written on every envelope success.
                                    requestsRepository.put(messages != null ? messages.toString() : "[]");
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                    Log.e(TAG, "Unable to parse from gson->JSON for Requests");
                                }
                            }
                        }

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Transport failures are only printed, and the repository keeps its
                        // previous value.
                        throwable.printStackTrace();
                    }
                });
    }

    public Observable<Boolean> executeWithObservable(){
        // defer postpones the request until subscription and starts a separate request for each
        // subscriber.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                // AsyncSubject emits only its final value on completion and replays it to late
                // subscribers. The caller therefore still gets the result when the request
                // finishes before it subscribes to the returned subject.
                final AsyncSubject<Boolean> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                api.getRequests()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // An unsuccessful HTTP reply completes with false instead of an
                                // error, so callers can tell a rejected fetch (false) from a
                                // failure (onError).
                                if(!jsonObjectResponse.isSuccessful()){
                                    async.onNext(false);
                                    async.onCompleted();
                                } else {
                                    JsonObject result = jsonObjectResponse.body();
                                    SafeJsonObject json = new SafeJsonObject(result);

                                    String status = json.getString("status");
                                    SafeJsonObject response = json.getSafeJsonObject("response");
                                    if(status.equals("success") && response != null){
                                        String responseString = response.toString();
                                        try {
                                            JSONObject jsonObject = new JSONObject(responseString);
                                            JSONArray messages = jsonObject.optJSONArray("messages");
                                            requestsRepository.put(messages != null ? messages.toString() : "[]");
                                            // true is emitted only after put returns, so a
                                            // subscriber that sees true can read the repository
                                            // straight away.
                                            async.onNext(true);
                                            async.onCompleted();
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            Log.e(TAG, "Unable to parse from gson->JSON for Requests");
                                            // A parse failure surfaces as onError carrying the
                                            // original JSONException; nothing was stored in that
                                            // case.
                                            async.onError(e1);
                                        }

                                    } else {
                                        // A well-formed reply whose status is not "success", or
                                        // that has no response object, also yields false.
                                        async.onNext(false);
                                        async.onCompleted();
                                    }

                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                throwable.printStackTrace();
                                async.onError(throwable);
                            }
                        });

                return async;
            }
        });
    }

}
