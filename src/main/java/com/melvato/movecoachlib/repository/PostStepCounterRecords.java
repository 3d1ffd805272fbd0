/*
 * Uploads a batch of step count records to the server as one JSON body and reports whether the
 * server accepted it. The request runs on the io scheduler and the result is delivered on the main
 * thread through an AsyncSubject. An empty batch becomes an error before any request is made.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.StepCountRecord;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class PostStepCounterRecords {
    private static final String TAG = PostStepCounterRecords.class.getSimpleName();

    public Observable<Boolean> execute(final List<StepCountRecord> records) {
        // defer rebuilds the JSON and sends a new request for each subscription, so it reads the
        // list as it is at subscribe time.
        return Observable.defer(new Func0<Observable<Boolean>>() {
            @Override
            public Observable<Boolean> call() {
                // The non-empty check happens here, inside defer, so each subscription checks the
                // list again.
                if (!records.isEmpty()) {
                    // Each record becomes {"steps": stepsTaken, "when": timestamp, "sensorTime":
                    // sensorUptime}, keeping the list's order.
                    JsonArray data = new JsonArray();
                    for(StepCountRecord record : records) {
                        JsonObject obj = new JsonObject();
                        obj.addProperty("steps", record.getStepsTaken());
                        obj.addProperty("when", record.getTimestamp());
                        obj.addProperty("sensorTime", record.getSensorUptime());
                        data.add(obj);
                    }
                    // The body sent is {"data": [ ...records ]}.
                    JsonObject root = new JsonObject();
                    root.add("data", data);

                    // AsyncSubject passes on only the final Boolean after completion, so a late
                    // subscriber still receives it.
                    final AsyncSubject<Boolean> subject = AsyncSubject.create();

                    RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().
                            getNewApiRetrofit().create(RuncoachApiV2.class);

                    apiService
                            .postStepCounterData(root)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Response<JsonObject>>() {
                                @Override
                                public void call(Response<JsonObject> jsonObjectResponse) {
                                    // An unsuccessful response is still a normal result: the
                                    // stream emits false and completes rather than erroring.
                                    subject.onNext(jsonObjectResponse.isSuccessful());
                                    subject.onCompleted();
                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    // Only transport failures end the stream with an error.
                                    subject.onError(throwable);
                                }
                            });
                    return subject;
                } else {
                    // An empty list ends the stream with an error at once, and no request is sent.
                    return Observable.error(new Throwable("No step count records to upload!"));
                }
            }
        });
    }
}
