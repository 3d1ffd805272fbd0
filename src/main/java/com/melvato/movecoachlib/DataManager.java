/*
 * Central singleton that keeps locally cached server data fresh by running batches of sync steps
 * on one background thread. sync checks a timestamp kept in SharedPrefs for each item and
 * refreshes only items older than their window, mostly two minutes. syncForLogin refreshes the
 * core items whatever their timestamps. Each step hands off to a repository or billing helper held
 * in a field; most steps ignore the result and swallow errors. Results reach callers only through
 * the Callback given to sync, for new messages and subscription checks.
 */
package com.melvato.movecoachlib;

import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.billing.SubscriptionVerification;
import com.melvato.movecoachlib.billing.VerifySubscriptionNotRefunded;
import com.melvato.movecoachlib.billing.VerifyUserIsSubscribed;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.FetchFollowersSummary;
import com.melvato.movecoachlib.repository.FetchMessages;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullStats;
import com.melvato.movecoachlib.repository.FetchWorkoutsBetweenDates;
import com.melvato.movecoachlib.repository.GetIsGoogleFitEnabled;
import com.melvato.movecoachlib.repository.GetStepCounterRegistrationStatus;
import com.melvato.movecoachlib.repository.PostSubscriptionReceipt;
import com.melvato.movecoachlib.repository.RegisterFirebaseToken;
import com.melvato.movecoachlib.repository.SyncDeletedWorkouts;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class DataManager {

    private static final String TAG = DataManager.class.getSimpleName();


    /**
     * Created eagerly when the class loads, so getInstance needs no locking and every caller
     * shares one executor and one set of helpers.
     */
    private static DataManager instance = new DataManager();
    /**
     * One worker thread runs submitted passes one after another, so a sync and a syncForLogin
     * never overlap; work submitted from inside a pass, as syncReceipts does, waits until that
     * pass ends.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * Each helper is created once and reused on every pass, so any state a helper keeps lives as
     * long as the singleton.
     */
    private FetchFollowersSummary fetchFollowersSummary = new FetchFollowersSummary();
    private FetchNotifications fetchNotifications = new FetchNotifications();
    private FetchRequests fetchRequests = new FetchRequests();
    private FetchWorkoutsBetweenDates fetchWorkoutsBetweenDates = new FetchWorkoutsBetweenDates();
    private SyncDeletedWorkouts syncDeletedWorkouts = new SyncDeletedWorkouts();
    private FetchUserFullProfile fetchUserFullProfile = new FetchUserFullProfile();
    private FetchUserFullStats fetchUserFullStats = new FetchUserFullStats();
    private FetchMessages fetchMessages = new FetchMessages();
    private PostSubscriptionReceipt postSubscriptionReceipt = new PostSubscriptionReceipt();
    private VerifyUserIsSubscribed verifyUserIsSubscribed = new VerifyUserIsSubscribed();
    private VerifySubscriptionNotRefunded verifySubscriptionNotRefunded = new VerifySubscriptionNotRefunded();
    private ScheduleStepCounterAlarm scheduleStepCounterAlarm = new ScheduleStepCounterAlarm();
    private RegisterFirebaseToken postFirebaseToken = new RegisterFirebaseToken();
    private GetStepCounterRegistrationStatus getStepCounterRegistrationStatus = new GetStepCounterRegistrationStatus();
    private GetIsGoogleFitEnabled getIsGoogleFitEnabled = new GetIsGoogleFitEnabled();
    private ScheduleGoogleFitSyncAlarm scheduleGoogleFitSyncAlarm = new ScheduleGoogleFitSyncAlarm();


    /**
     * Private so the static instance above is the only one.
     */
    private DataManager() {
    }

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * Runs only the step counter check, calling it directly instead of submitting it to the
     * executor.
     */
    public void syncStepCounter() {
        syncStepCounterRegistration();
    }

    /**
     * Sync all data whose last sync is older than its interval.
     */
    public void sync(final Callback callback) {
        // The pass runs on the executor thread, so sync returns at once; steps run in the listed
        // order, each behind its own timestamp test, and a stored timestamp of 0 always passes
        // because the threshold is then only 120 seconds after the epoch.
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Followers and requests share the follower summary timestamp, so they refresh
                // together.
                if (twoMinutesPassedSinceFollowerSync()) {
                    syncFollowersSummary();
                    syncRequests();
                }
                if (twoMinutesPassedSinceNotificationSync()) {
                    syncNotifications();
                }
                if (twoMinutesPassedSince(SharedPrefs.getDeletedWorkoutTimestamp())) {
                    syncDeletedWorkouts();
                }
                if (twoMinutesPassedSince(SharedPrefs.getUserFullProfileTimestamp())) {
                    syncUserFullProfile();
                }
                if (twoMinutesPassedSince(SharedPrefs.getUserFullStatsTimestamp())) {
                    syncUserFullStats();
                }
                if (twoMinutesPassedSince(SharedPrefs.getWorkoutsTimestamp())) {
                    syncLastThreeMonthsWorkouts();
                }
                // Messages use a shorter 30 second window keyed on the fitness level check
                // timestamp; callback must be non-null here because the result is delivered to it.
                if (thirtySecondsPassedSince(SharedPrefs.getFitnessLevelCheckTimestamp())) {
                    syncMessages(callback);
                }
                // All purchase steps are gated by the app's allow_purchases resource flag.
                if (App.getContext().getResources().getBoolean(R.bool.allow_purchases)) {
                    // The refund check runs on every pass, with no timestamp throttle. It comes
                    // first, so a refunded purchase it clears is not posted again below.
                    verifySubscriptionNotRefunded.verify();
                    syncReceipts();
                    if (twoMinutesPassedSince(SharedPrefs.getSubscriptionCheckTimestamp())) {
                        // verify runs synchronously, so this callback fires on the executor
                        // thread.
                        callback.onSubscriptionVerification(verifyUserIsSubscribed.verify());
                    }
                }
                // This timestamp is divided by 1000 before the seconds-based test, so it is read
                // as milliseconds.
                if (twoMinutesPassedSince(SharedPrefs.getLastStepCounterCheckTimestamp() / 1000)) {
                    syncStepCounterRegistration();
                }
                // Runs only until the flag is first set: the current token is copied into the
                // pending slot and the flag is set even if getToken gave null, in which case the
                // check below has nothing to post.
                if (! SharedPrefs.getHasRegisteredFirebaseTokenOnce()) {
                    SharedPrefs.setUnregisteredFirebaseToken(FirebaseInstanceId.getInstance().getToken());
                    SharedPrefs.setHasRegisteredFirebaseTokenOnce(true);
                }
                // A non-null pending token is posted on each pass while it stays non-null.
                if (SharedPrefs.getUnregisteredFirebaseToken() != null) {
                    syncFirebaseToken();
                }
                if (twoMinutesPassedSince(SharedPrefs.getLastGoogleFitCheckTimestamp())) {
                    syncGoogleFitRegistration();
                }
            }
        });
    }

    /**
     * Unconditional refresh of the core data, ignoring every timestamp; messages, purchases, step
     * counter, Firebase token and Google Fit are not touched here.
     */
    public void syncForLogin() {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                syncFollowersSummary();
                syncRequests();
                syncNotifications();
                syncDeletedWorkouts();
                syncUserFullProfile();
                syncUserFullStats();
                syncLastThreeMonthsWorkouts();
            }
        });
    }

    /**
     * Posts the pending token on an I/O thread; the Boolean result and any error are both
     * discarded here.
     */
    private void syncFirebaseToken() {
        postFirebaseToken.registerToken()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {

                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    /**
     * Reads the last stored purchase once; null means nothing to send. The post is queued as a new
     * executor task, so it runs after the current pass finishes, and its result and errors are
     * ignored.
     */
    private void syncReceipts() {
        final Purchase p = SharedPrefs.getLastPurchase();
        if (p != null) {
            executorService.submit(new Runnable() {
                @Override
                public void run() {
                    postSubscriptionReceipt.execute(p)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Action1<Boolean>() {
                                @Override
                                public void call(Boolean aBoolean) {

                                }
                            }, new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                }
                            });
                }
            });
        }
    }

    private void syncGoogleFitRegistration() {
        getIsGoogleFitEnabled.execute()
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean googleFitIsRegistered) {
                        // Saved in seconds to match twoMinutesPassedSince, and only on success, so
                        // an error leaves the old timestamp and the next pass checks again.
                        SharedPrefs.setLastGoogleFitCheckTimestamp(DateTime.now().getMillis() / 1000);
                        if (googleFitIsRegistered) {
                            scheduleGoogleFitSyncAlarm.execute(App.getContext());
                        } else {
                            // turn off Google Fit sync
                            SharedPrefs.setGoogleFitInitialSync(false);
                            scheduleGoogleFitSyncAlarm.turnOffAlarm(App.getContext());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    /**
     * Schedules or cancels the step counter alarm to match the registration status; errors are
     * swallowed and no check timestamp is written here.
     */
    private void syncStepCounterRegistration() {
        getStepCounterRegistrationStatus.execute()
                .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean sensorIsRegistered) {
                        if (sensorIsRegistered) {
                            scheduleStepCounterAlarm.execute(App.getContext());
                        } else {
                            // turn off step counter
                            scheduleStepCounterAlarm.turnOffAlarm(App.getContext());
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                    }
                });
    }

    private void syncFollowersSummary() {
        // The follower summary timestamp is sent as text, and userId is read straight from the
        // stored user, so a stored user is needed.
        fetchFollowersSummary.execute(true, SharedPrefs.getUser().userId, String.valueOf(SharedPrefs.getFollowerSummaryTimestamp()))
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                });
    }

    private void syncRequests() {
        // Whatever execute returns is not used here.
        fetchRequests.execute();
    }

    private void syncNotifications() {
        // The notifications timestamp is passed as stored; errors only print a stack trace.
        fetchNotifications.execute(SharedPrefs.getNotificationsSummaryTimestamp())
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable != null) {
                            throwable.printStackTrace();
                        }
                    }
                });
    }

    private void syncDeletedWorkouts() {
        syncDeletedWorkouts.execute();
    }

    private void syncUserFullProfile() {
        // Both callbacks are empty, so sync reports neither outcome; the same holds for full stats
        // and workouts below.
        fetchUserFullProfile.execute(new FetchUserFullProfile.Callback() {
            @Override
            public void onSuccess(PPUserFullProfile stats) {

            }

            @Override
            public void onError(FetchUserFullProfile.Error error) {

            }
        });
    }

    private void syncUserFullStats() {
        fetchUserFullStats.execute(new FetchUserFullStats.Callback() {
            @Override
            public void onSuccess(PPUserFullStats stats) {

            }

            @Override
            public void onError(FetchUserFullStats.Error error) {

            }
        });
    }

    private void syncLastThreeMonthsWorkouts() {
        // The range spans three calendar months, from day 1 of the month two months back to the
        // last day of the current month; for 15 May this gives 1 March to 31 May.
        DateTime firstDayMonth = App.dateToday().dayOfMonth().withMinimumValue().minusMonths(2);
        DateTime lastDayMonth = App.dateToday().dayOfMonth().withMaximumValue();
        fetchWorkoutsBetweenDates.execute(firstDayMonth, lastDayMonth, new FetchWorkoutsBetweenDates.Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> workoutMap) {
            }

            @Override
            public void onError(FetchWorkoutsBetweenDates.Error error) {

            }
        });
    }

    private void syncMessages(final Callback callback) {
        // Fetched on an I/O thread and delivered to callback on the main thread; an error only
        // prints its stack trace and never reaches the callback.
        fetchMessages.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<MessagesResponse>() {
                    @Override
                    public void call(MessagesResponse messagesResponse) {
                        callback.onNewMessage(messagesResponse);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }



    /**
     * Takes seconds and returns true once now is strictly more than 30 seconds past them; for
     * 1,000 s the threshold is 1,030,000 ms.
     */
    private boolean thirtySecondsPassedSince(long secondsSinceLastSync) {
        return DateTime.now().getMillis() > (new Date(1000 * secondsSinceLastSync)).getTime() + (30 * 1000);
    }


    /**
     * Same test with a 120 second window; the long parameter keeps 1000 * seconds from overflowing
     * int. For a last sync at 1,000,000 s it turns true only after 1,000,120,000 ms.
     */
    private boolean twoMinutesPassedSince(long secondsSinceLastSync) {
        return DateTime.now().getMillis() > (new Date(1000 * secondsSinceLastSync)).getTime() + (120 * 1000);
    }

    private boolean twoMinutesPassedSinceFollowerSync() {
        // The 1000L literal forces long multiplication whatever type the getter returns, so second
        // values beyond about 2,147,483 do not overflow.
        return DateTime.now().getMillis() > (new Date(1000L * SharedPrefs.getFollowerSummaryTimestamp())).getTime() + (120 * 1000);
    }

    private boolean twoMinutesPassedSinceNotificationSync() {
        // The stored notifications timestamp goes through Long.valueOf and is then treated as
        // seconds like the others.
        return DateTime.now().getMillis() > (new Date(1000 * Long.valueOf(SharedPrefs.getNotificationsSummaryTimestamp()))).getTime() + (120 * 1000);
    }

    /**
     * Receives results from sync: onNewMessage arrives on the main thread,
     * onSubscriptionVerification on the executor thread.
     */
    public interface Callback {
        void onNewMessage(MessagesResponse messagesResponse);
        void onSubscriptionVerification(SubscriptionVerification subscriptionVerification);
    }



}
