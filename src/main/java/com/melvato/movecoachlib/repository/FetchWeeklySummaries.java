/*
 * Fetches weekly summaries between two dates from the new-API Retrofit client and emits them once
 * as a list. The request is built lazily per subscription, runs on the io scheduler and is
 * observed on the main-thread scheduler. Its outcome is relayed through an AsyncSubject. Each
 * entry of the reply's summaries object becomes one WeeklySummary, built from the entry key and
 * its value read as a string.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class FetchWeeklySummaries {

    private final static String TAG = FetchWeeklySummaries.class.getSimpleName();

    public FetchWeeklySummaries() {
    }

    /**
     * Both bounds are sent as strings in App.dateTimeFormatter's format. That formatter decides
     * whether the time of day is kept.
     */
    public Observable<List<WeeklySummary>> execute(final DateTime startDate, final DateTime endDate) {
        return Observable.defer(new Func0<Observable<List<WeeklySummary>>>() {
            @Override
            public Observable<List<WeeklySummary>> call() {

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                final AsyncSubject<List<WeeklySummary>> async = AsyncSubject.create();

                api.getWeeklySummaries(startDate.toString(App.dateTimeFormatter), endDate.toString(App.dateTimeFormatter))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(final Response<JsonObject> jsonObjectResponse) {
                                if (!jsonObjectResponse.isSuccessful()) {
                                    // Response here is the library's own dto type, not Retrofit's,
                                    // and the payload is read from its response field.
                                    async.onError(new Throwable("API Success = false"));
                                } else {
                                    ArrayList<WeeklySummary> weeklySummaries = new ArrayList<>();
                                    // Summaries keep the order entrySet yields. Each value has to
                                    // be a JSON primitive, because getAsString throws for a JSON
                                    // object.
                                    JsonObject summariesJson = jsonObjectResponse.response.getAsJsonObject("summaries");
                                    for (Map.Entry<String, JsonElement> entry : summariesJson.entrySet()){
                                        Log.i(TAG,entry.toString());
                                        weeklySummaries.add(new WeeklySummary(entry.getKey(), entry.getValue().getAsString()));
                                    }
                                    // Exactly one list is emitted, and it is empty when summaries
                                    // has no entries. onCompleted then releases the list to the
                                    // AsyncSubject's subscribers.
                                    async.onNext(weeklySummaries);
                                    async.onCompleted();

                                }
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                async.onError(throwable);
                            }
                        });
                return async;
            }
        });
    }
}
