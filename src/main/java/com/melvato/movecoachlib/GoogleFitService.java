/*
 * Reads daily step totals from the Google Fit history and uploads them. Each start command runs
 * one Rx chain: connect a client, choose a time window, read, upload, then disconnect and stop.
 * The client lives in the shared fitClient field, so buildFitClientAndConnect must emit before
 * getFitData runs, and the result handlers and onDestroy all work on that same field. Until a
 * first upload succeeds, runs read three months back; after that a stored preference narrows later
 * runs to two weeks. A connection failure that the user can resolve also posts a notification that
 * opens the main activity.
 */
package com.melvato.movecoachlib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;

import com.melvato.movecoachlib.model.GoogleFitData;
import com.melvato.movecoachlib.repository.UploadGoogleFitData;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.fitness.data.Bucket;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.data.DataSet;
import com.google.android.gms.fitness.data.DataSource;
import com.google.android.gms.fitness.data.DataType;
import com.google.android.gms.fitness.data.Field;
import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResult;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;

public class GoogleFitService extends Service {

    private static final String TAG = GoogleFitService.class.getSimpleName();

    /**
     * Replaced on each fresh connection by buildFitClientAndConnect, then read by the read step,
     * the result handlers and onDestroy.
     */
    private GoogleApiClient fitClient;

    /**
     * Written by the window-choosing step and read by the success handler, so the preference is
     * only set by a run that fetched the three-month window.
     */
    private boolean isUploadingInitialSync = true;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The window ends at the next midnight so that today is a whole daily bucket. For a run on
        // a Wednesday afternoon, endOfDay is Thursday 00:00 and twoWeeksAgo is the Thursday two
        // weeks earlier at 00:00, giving 14 daily buckets whose last one is today.
        DateTime startOfDay = DateTime.now().withTimeAtStartOfDay();
        final DateTime endOfDay = startOfDay.withFieldAdded(DurationFieldType.days(), 1);
        final DateTime threeMonthsAgo = endOfDay.minusMonths(3);
        final DateTime twoWeeksAgo = endOfDay.minusWeeks(2);

        buildFitClientAndConnect()
                .flatMap(new Func1<GoogleApiClient, Observable<GoogleFitData>>() {
                    @Override
                    public Observable<GoogleFitData> call(GoogleApiClient googleApiClient) {

                        DateTime startDate;

                        // The preference is read only after the connection is up, so a run started
                        // after an earlier run finished the initial sync gets the short window.
                        if (SharedPrefs.getHasGoogleFitInitialSync()) {
                            startDate = twoWeeksAgo;
                            isUploadingInitialSync = false;
                        } else {
                            startDate = threeMonthsAgo;
                            isUploadingInitialSync = true;
                        }

                        return getFitData(startDate.getMillis(), endOfDay.getMillis());
                    }
                })
                .flatMap(new Func1<GoogleFitData, Observable<Void>>() {
                    @Override
                    public Observable<Void> call(GoogleFitData googleFitData) {
                        // Upload errors reach the same error handler as connection and read
                        // errors.
                        return uploadFitData(googleFitData);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Void>() {
                    @Override
                    public void call(Void aVoid) {
                        // Runs only when the upload emits an item; a run that completes without
                        // one leaves the three-month window in place for the next start.
                        if (isUploadingInitialSync) {
                            SharedPrefs.setGoogleFitInitialSync(true);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // Error and completion both release the client and stop the service, except
                        // when another run's client is still connecting. The next start command
                        // builds a fresh connection.
                        if (fitClient.isConnecting()) {
                            return;
                        }
                        fitClient.disconnect();
                        stopSelf();
                    }
                }, new Action0() {
                    @Override
                    public void call() {
                        fitClient.disconnect();
                        stopSelf();
                    }
                });

        // START_STICKY asks the system to recreate the service after it is killed; the recreated
        // start reruns the whole chain and never reads the intent.
        return Service.START_STICKY;
    }

    /**
     * Delegates to UploadGoogleFitData and subscribes to it on the IO scheduler.
     */
    public Observable<Void> uploadFitData(final GoogleFitData googleFitData) {
        return new UploadGoogleFitData().execute(googleFitData)
                .subscribeOn(Schedulers.io());
    }

    /**
     * Reads step counts between two epoch-millisecond bounds, one bucket per day, and emits them
     * as a single GoogleFitData. Because the work sits inside defer, the connection check runs at
     * subscription, after buildFitClientAndConnect has emitted. The AsyncSubject hands its one
     * value and completion to the subscriber whether the callback fires before or after
     * subscription; an empty result becomes an error instead.
     */
    public Observable<GoogleFitData> getFitData(final long startTimeMillis, final long endTimeMillis) {
        final AsyncSubject<GoogleFitData> async = AsyncSubject.create();
        return Observable.defer(new Func0<Observable<GoogleFitData>>() {
            @Override
            public Observable<GoogleFitData> call() {
                if (!fitClient.isConnected()) {
                    return Observable.error(new Throwable("fitClient not connected while trying to get fit data"));
                }

                // Aggregates the derived step stream named estimated_steps from the Google Play
                // services package, not a raw sensor source.
                DataSource ds = new DataSource.Builder()
                        .setAppPackageName("com.google.android.gms")
                        .setDataType(DataType.TYPE_STEP_COUNT_DELTA)
                        .setType(DataSource.TYPE_DERIVED)
                        .setStreamName("estimated_steps")
                        .build();

                //Get data
                PendingResult<DataReadResult> result = Fitness.HistoryApi.readData(fitClient,
                        new DataReadRequest.Builder()
                                .setTimeRange(startTimeMillis, endTimeMillis, TimeUnit.MILLISECONDS)
                                .bucketByTime(1, TimeUnit.DAYS)
                                .aggregate(ds, DataType.AGGREGATE_STEP_COUNT_DELTA)
                                .build());

                // Completes the subject with exactly one item, so the downstream upload runs once
                // per read.
                result.setResultCallback(new ResultCallback<DataReadResult>() {
                    @Override
                    public void onResult(@NonNull DataReadResult dataReadResult) {
                        List<GoogleFitData.Data> dataList = getGoogleFitDataFromResponseBucketedByDay(dataReadResult);
                        if (dataList.isEmpty()) {
                            async.onError(new Throwable("Dataset from GoogleFit was empty!"));
                        } else {
                            async.onNext(new GoogleFitData(dataList));
                            async.onCompleted();
                        }
                    }
                });

                return async;
            }
        });
    }

    /**
     * Emits a connected client, either the existing one or a newly built one. The connected and
     * connecting checks run when this method is called, while building the client and calling
     * connect happen only on subscription, inside defer.
     */
    private Observable<GoogleApiClient> buildFitClientAndConnect() {

        if (fitClient != null && fitClient.isConnected()) {
            return Observable.just(fitClient);
        } else if (fitClient != null && fitClient.isConnecting()) {
            return Observable.error(new Throwable("Internal error: Connect called on already connecting FitClient"));
        }

        final AsyncSubject<GoogleApiClient> async = AsyncSubject.create();

        return Observable.defer(new Func0<Observable<GoogleApiClient>>() {
            @Override
            public Observable<GoogleApiClient> call() {
                // The field is replaced before connect, so the callbacks, the read and the
                // handlers all use this instance.
                fitClient = new GoogleApiClient.Builder(App.getContext())
                        .addApi(Fitness.HISTORY_API)
                        .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                        .useDefaultAccount()
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {
                                // Completing right after the single value lets the AsyncSubject
                                // deliver the client to flatMap, which then starts the read.
                                async.onNext(fitClient);
                                async.onCompleted();
                            }

                            @Override
                            public void onConnectionSuspended(int i) {
                                // A suspended connection stops the service directly; the subject
                                // gets no event on this path.
                                stopSelf();
                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                                // A resolvable failure posts a notification for the user before
                                // reaching the error handler. Unresolvable failures go straight
                                // to the error handler.
                                if (connectionResult.hasResolution()) {
                                    showConnectionNotification(connectionResult);
                                    async.onError(new Throwable(connectionResult.getErrorMessage()));
                                } else {
                                    async.onError(new Throwable(connectionResult.getErrorMessage()));
                                }
                            }
                        })
                        .build();

                fitClient.connect();
                return async;
            }
        });
    }

    /**
     * Builds a notification whose tap opens the main activity with a login action, with the
     * connection's resolution PendingIntent in the INTENT extra.
     */
    private void showConnectionNotification(ConnectionResult connectionResult) {

        Intent i = new Intent(GoogleFitService.this, PPMainActivity.class);
        i.setAction("ACTION_GOOGLE_FIT_LOGIN");
        i.putExtra("INTENT", connectionResult.getResolution());
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot, so a later
        // failure replaces the resolution extra instead of adding a second intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(GoogleFitService.this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // The app flavour picks both the name in the text and the small icon.
        String message = (App.isRuncoach() ? "Runcoach" : "Movecoach") + " requires GoogleFit authorization.";
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(GoogleFitService.this)
                .setSmallIcon(App.isRuncoach() ? R.drawable.push_notification_icon_runcoach : R.drawable.push_notification_icon)
                .setColor(getResources().getColor(R.color.push_notification_icon_bg_color))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification id is fixed at 0, so a repeated failure replaces the earlier
        // authorization notice.
        mNotificationManager.notify(0, notificationBuilder.build());
    }

    @Override
    public void onDestroy() {
        // Releases a client that is still connected or connecting when the service is destroyed,
        // for example while a run is still in progress.
        if (fitClient.isConnected() || fitClient.isConnecting()) {
            fitClient.disconnect();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means this service can only be started, not bound.
        return null;
    }

    /**
     * Given a DataReadResult, bucketed by day, extract step count data
     */
    private List<GoogleFitData.Data> getGoogleFitDataFromResponseBucketedByDay(DataReadResult dataReadResult) {
        // Walks every bucket, data set, point and field and keeps only the steps field, pairing
        // each point's start time in milliseconds with its value as text. With two daily points of
        // 1200 and 4500 steps, the list holds "1200" and "4500" in bucket order, each stamped with
        // its point's start. With no buckets the list is empty, and getFitData turns that into an
        // error.
        List<GoogleFitData.Data> data = new ArrayList<>();
        if (dataReadResult.getBuckets().size() > 0) {
            // Used for aggregated data
            for (Bucket bucket : dataReadResult.getBuckets()) {
                List<DataSet> dataSets = bucket.getDataSets();

                for (DataSet dataSet : dataSets) {
                    for (DataPoint dp : dataSet.getDataPoints()) {
                        for (Field field : dp.getDataType().getFields()) {

                            long timeMillis = dp.getStartTime(TimeUnit.MILLISECONDS);

                            // Fields are matched by name, ignoring case.
                            if (field.getName().equalsIgnoreCase(Field.FIELD_STEPS.getName())) {
                                data.add(new GoogleFitData.Data(timeMillis, dp.getValue(field).toString()));
                            }
                        }
                    }
                }
            }
        }

        return data;
    }
}
