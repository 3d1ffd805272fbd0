/*
 * Fetches the message list from the older API host and exposes it as an Observable that emits one
 * MessagesResponse or an error. Through Observable.defer, each subscription makes its own request,
 * and an AsyncSubject relays the outcome. On success, the messages timestamp in SharedPrefs is
 * refreshed before the data is logged and emitted.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.dto.LegacyResponse;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.util.Log;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchMessages {
    private static final String TAG = FetchMessages.class.getSimpleName();

    public FetchMessages() {
    }

    public Observable<MessagesResponse> execute() {
        return Observable.defer(new Func0<Observable<MessagesResponse>>() {
            @Override
            public Observable<MessagesResponse> call() {
                final AsyncSubject<MessagesResponse> async = AsyncSubject.create();
                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
                api.getMessages().subscribe(new Action1<LegacyResponse<MessagesResponse>>() {
                    @Override
                    public void call(LegacyResponse<MessagesResponse> messagesResponse) {
                        // isSuccessful is the legacy wrapper's own check; a false result raises a
                        // generic "Error" and leaves the stored timestamp untouched.
                        if (!messagesResponse.isSuccessful()) {
                            async.onError(new Throwable("Error"));
                        } else {
                            // The timestamp is saved in whole seconds, so 12,345 ms is stored as
                            // 12.
                            SharedPrefs.setMessagesTimestamp(DateTime.now().getMillis() / 1000);
                            Log.i(TAG, messagesResponse.response.toString());
                            async.onNext(messagesResponse.response);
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
