/*
 * Fetches the list of subscription products from the newer API host and converts each entry into a
 * RuncoachProduct, emitted as one List through an AsyncSubject. App.isRunnersWorld() decides which
 * endpoint is called, and the same success and error actions serve both. Observable.defer makes
 * each subscription send its own request.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.model.RuncoachProduct;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchProductList {
    private static final String TAG = FetchProductList.class.getSimpleName();

    public Observable<List<RuncoachProduct>> execute() {
        return Observable.defer(new Func0<Observable<List<RuncoachProduct>>>() {
            @Override
            public Observable<List<RuncoachProduct>> call() {
                final AsyncSubject<List<RuncoachProduct>> async = AsyncSubject.create();

                Action1<JsonObject> subscriptionAction = new Action1<JsonObject>() {
                    @Override
                    public void call(JsonObject json) {
                        // Gson's getAsJsonArray returns null when the key is absent; in that case
                        // an empty list is emitted rather than an error.
                        JsonArray subscriptionsArray = json.getAsJsonArray("subscriptions");
                        List<RuncoachProduct> products = new ArrayList<>();
                        if (subscriptionsArray != null) {

                            // Products keep the array's order, and every element must be a JSON
                            // object for getAsJsonObject to succeed.
                            for (int i = 0; i < subscriptionsArray.size(); i++) {
                                products.add(new RuncoachProduct(subscriptionsArray.get(i).getAsJsonObject()));
                            }
                        }
                        async.onNext(products);
                        async.onCompleted();
                    }
                };
                Action1<Throwable> throwableAction = new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        async.onError(throwable);
                    }
                };

                RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);
                // Both API calls feed the same actions, so either endpoint's reply is read through
                // the "subscriptions" array above.
                if (App.isRunnersWorld()) {
                    api.getProductListRunnersWorld().subscribe(subscriptionAction, throwableAction);
                } else {
                    api.getProductList().subscribe(subscriptionAction, throwableAction);
                }
                return async;
            }
        });
    }
}
