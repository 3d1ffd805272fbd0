/*
 * Posts Google Fit data as JSON and maps the typed response to either a single null item or an
 * error. Unlike the deferred uploaders, the service and the call Observable are created when
 * execute runs, not at subscription.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.GoogleFitData;

import rx.Observable;
import rx.functions.Func1;

public class UploadGoogleFitData {
    private static final String TAG = UploadGoogleFitData.class.getSimpleName();

    public Observable<Void> execute(GoogleFitData googleFitData) {
        RuncoachApiV2 runcoachApiV2 = RuncoachRestAdapter.getInstance()
                .getNewApiRetrofit().create(RuncoachApiV2.class);

        return runcoachApiV2.postGoogleFitData(googleFitData.toJson())
                .flatMap(new Func1<Response<Void>, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(Response<Void> response) {
                        // Void has no instances, so success is signalled by emitting one null; an
                        // unsuccessful response becomes an error carrying a fixed message.
                        return response.isSuccessful()
                                ? Observable.just(null)
                                : Observable.error(new Throwable("API returned error"));
                    }
                });
    }
}
