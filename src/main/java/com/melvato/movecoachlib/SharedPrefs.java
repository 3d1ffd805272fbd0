/*
 * Persists app-wide and per-user settings in one private SharedPreferences file, "APP_PREFS",
 * through static accessors that look the file up from App.getContext() on each call. setPref and
 * getPref store strings and commit synchronously. Most typed timestamp, token and flag setters use
 * apply, which writes to disk in the background. User-scoped values go through setUserPref and
 * getUserPref, which suffix the key with the stored user's id, so a user must be saved with
 * setUser first. clearAllData is the full reset: it starts Firebase token deregistration, then
 * wipes this file, the local repositories, the REST auth token, notifications and both sync
 * alarms.
 */
package com.melvato.movecoachlib;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.melvato.movecoachlib.billing.Purchase;
import com.melvato.movecoachlib.model.EventData;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.DeregisterFirebaseToken;
import com.melvato.movecoachlib.repository.FollowersRepository;
import com.melvato.movecoachlib.repository.FollowingRepository;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;

import org.json.JSONException;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.schedulers.Schedulers;

public class SharedPrefs {

    private static final String PREF_DATA = "pref_data";
    private static final String PREF_USER = "pref_user";
    private static final String PREF_LAST_ACTIVITY = "pref_last_activity";
    private static final String PREF_ENABLE_AUDIO = "pref_enable_audio";
    /**
     * Shared by setMessagesTimestamp and getFitnessLevelCheckTimestamp, which write and read this
     * one key.
     */
    private static final String PREF_MESSAGES_TIMESTAMP = "pref_fitness_level_check_timestamp";
    private static final String PREF_DELETED_WORKOUT_TIMESTAMP = "pref_deleted_workout_timestamp";
    private static final String PREF_FOLLOWER_SUMMARY_TIMESTAMP = "pref_follower_summary_timestamp";
    private static final String PREF_NOTIFICATION_TIMESTAMP = "pref_notification_timestamp";
    private static final String PREF_USER_FULL_PROFILE = "pref_user_full_profile";
    private static final String PREF_USER_FULL_STATS = "pref_user_full_stats";
    private static final String PREF_WORKOUTS = "pref_workouts";
    private static final String PREF_LAST_FIREBASE_TOKEN = "pref_last_firebase_token";
    private static final String PREF_UNREGISTERED_FIREBASE_TOKEN = "pref_firebase_token";
    private static final String PREF_HAS_REGISTERED_FIREBASE = "pref_has_registered_firebase";
    private static final String PREF_GOOGLE_FIT_INITIAL_SYNC = "pref_google_fit_initial_sync";

    private static final String PREF_LAST_GOOGLE_FIT_CHECK_TIMESTAMP = "pref_last_google_fit_check_timestamp";
    private static final String PREF_LAST_STEP_COUNTER_CHECK_TIMESTAMP = "pref_last_step_counter_check_timestamp";
    private static final String PREF_SUB_CHECK_TIMESTAMP = "pref_sub_check_timestamp";
    private static final String PREF_PURCHASE = "pref_purchase";
    private static final String PREF_PURCHASE_TYPE = "pref_purchase_type";
    private static final String PREF_PURCHASE_SIGNATURE = "pref_purchase_signature";

    private static final String TAG = SharedPrefs.class.getSimpleName();

    /**
     * Mode 0 is Context.MODE_PRIVATE. commit blocks until the write reaches disk, so the value is
     * persisted when this returns.
     */
    public static void setPref(String key, String value) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Returns defValue when the key was never written or has been wiped by clearAllPrefs.
     */
    public static String getPref(String key, String defValue) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getString(key, defValue);
    }

    public static void clearAllData() {
        DeregisterFirebaseToken deregisterFirebaseToken = new DeregisterFirebaseToken();
        // Deregistration runs on the io scheduler and is not awaited. The local wipe below
        // proceeds at once, and a failure is only printed, not retried here.
        deregisterFirebaseToken.execute()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
        // From here on, getUser and getLastUserToken return null and every user-scoped getter
        // returns its default, since the stored user is gone.
        clearAllPrefs();

        CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
        completedWorkoutRepository.deleteEverything();

        ScheduledWorkoutRepository scheduledWorkoutRepository = new ScheduledWorkoutRepository();
        scheduledWorkoutRepository.deleteEverything();

        FollowingRepository followingRepository = new FollowingRepository();
        followingRepository.deleteEverything();

        FollowersRepository followersRepository = new FollowersRepository();
        followersRepository.deleteEverything();

        RuncoachRestAdapter restAdapter = RuncoachRestAdapter.getInstance();
        restAdapter.setUserAuthorizationToken(null);

        NotificationManager notificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // Cancelling an alarm that was never armed does nothing, so both turnOffAlarm calls can
        // run on every reset.
        ScheduleStepCounterAlarm scheduleStepCounterAlarm = new ScheduleStepCounterAlarm();
        scheduleStepCounterAlarm.turnOffAlarm(App.getContext());

        ScheduleGoogleFitSyncAlarm scheduleGoogleFitSyncAlarm = new ScheduleGoogleFitSyncAlarm();
        scheduleGoogleFitSyncAlarm.turnOffAlarm(App.getContext());
    }


    /**
     * Stores data.toString(). A null argument is saved as an empty string, which getEventData
     * reads back as null.
     */
    public static void setEventData(EventData data) {
        setPref(PREF_DATA, data != null ? data.toString() : "");
    }

    public static EventData getEventData() {
        String strData = getPref(PREF_DATA, "");
        // Rebuilds EventData from the saved string via its String constructor; an empty string
        // means nothing was saved.
        return strData.length() > 0 ? new EventData(strData) : null;
    }

    /**
     * Scopes the key to the stored user: with userId 42, "pref_enable_audio" becomes
     * "pref_enable_audio_42". With no stored user, nothing is written and only an error is logged.
     */
    public static void setUserPref(String key, String value) {
        UserProfile user = getUser();
        if (user == null) {
            Log.e(TAG, "setUserPref failed: no user");
        } else {
            setPref(key + "_" + user.userId, value);
        }
    }

    /**
     * Uses the same key suffix as setUserPref. With no stored user, it returns defValue without
     * reading storage.
     */
    public static String getUserPref(String key, String defValue) {
        UserProfile user = getUser();
        if (user != null) {
            return getPref(key + "_" + user.userId, defValue);
        } else {
            return defValue;
        }
    }

    /**
     * Saves user.toString(). A null argument is stored as an empty string, which getUser treats as
     * no user.
     */
    public static void setUser(UserProfile user) {
        setPref(PREF_USER, user != null ? user.toString() : "");
    }

    /**
     * Parses the saved string into a new UserProfile on each call. An empty string yields null,
     * which StepCounterAlarmScheduler treats as not logged in.
     */
    public static UserProfile getUser() {
        String strUser = getPref(PREF_USER, "");
        return strUser.length() > 0 ? new UserProfile(strUser) : null;
    }

    /**
     * Returns null both when no user is stored and when the stored profile's userToken is null.
     */
    public static String getLastUserToken() {
        UserProfile user = getUser();
        return user != null ? user.userToken : null;
    }

    public static void setLastGoogleFitCheckTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_LAST_GOOGLE_FIT_CHECK_TIMESTAMP, timestamp).apply();
    }

    /**
     * When unset, this and the profile, stats, workouts and step counter timestamps default to 0.
     * The subscription, fitness-level and deleted-workout ones default to 1, and the follower
     * summary to -1.
     */
    public static long getLastGoogleFitCheckTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_LAST_GOOGLE_FIT_CHECK_TIMESTAMP, 0);
    }

    public static void setLastStepCounterCheckTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_LAST_STEP_COUNTER_CHECK_TIMESTAMP, timestamp).apply();
    }

    public static long getLastStepCounterCheckTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_LAST_STEP_COUNTER_CHECK_TIMESTAMP, 0);
    }

    public static void setSubscriptionCheckTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_SUB_CHECK_TIMESTAMP, timestamp).apply();
    }

    public static long getSubscriptionCheckTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_SUB_CHECK_TIMESTAMP, 1);
    }

    /**
     * Saves the three parts needed to rebuild a Purchase, each through its own editor and apply.
     * purchase must not be null.
     */
    public static void setLastPurchase(Purchase purchase) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putString(PREF_PURCHASE, purchase.getOriginalJson()).apply();
        settings.edit().putString(PREF_PURCHASE_TYPE, purchase.getItemType()).apply();
        settings.edit().putString(PREF_PURCHASE_SIGNATURE, purchase.getSignature()).apply();
    }

    /**
     * Putting null for a key removes it from SharedPreferences, so getLastPurchase returns null
     * afterwards.
     */
    public static void clearLastPurchase() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putString(PREF_PURCHASE, null).apply();
        settings.edit().putString(PREF_PURCHASE_TYPE, null).apply();
        settings.edit().putString(PREF_PURCHASE_SIGNATURE, null).apply();
    }

    public static Purchase getLastPurchase() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        String originalJson = settings.getString(PREF_PURCHASE, null);
        String itemType = settings.getString(PREF_PURCHASE_TYPE, null);
        String signature = settings.getString(PREF_PURCHASE_SIGNATURE, null);

        Purchase purchase = null;
        // All three values must be present. If any is missing, or the Purchase constructor throws
        // JSONException, null is returned and the error is only printed.
        if (originalJson != null && itemType != null && signature != null) {
            try {
                purchase = new Purchase(itemType, originalJson, signature);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return purchase;
    }

    /**
     * Writes the key that getFitnessLevelCheckTimestamp reads, so the two act as a setter and
     * getter pair.
     */
    public static void setMessagesTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_MESSAGES_TIMESTAMP, timestamp).apply();
    }

    public static long getFitnessLevelCheckTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_MESSAGES_TIMESTAMP, 1);
    }

    public static void setDeletedWorkoutTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_DELETED_WORKOUT_TIMESTAMP, timestamp).apply();
    }

    public static long getDeletedWorkoutTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_DELETED_WORKOUT_TIMESTAMP, 1);
    }

    public static void setFollowerSummaryTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_FOLLOWER_SUMMARY_TIMESTAMP, timestamp).apply();
    }

    public static long getFollowerSummaryTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_FOLLOWER_SUMMARY_TIMESTAMP, -1);
    }

    /**
     * Kept as a string, unlike the long timestamps; its getter falls back to "0".
     */
    public static void setNotificationTimestamp(String timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putString(PREF_NOTIFICATION_TIMESTAMP, timestamp).apply();
    }

    public static String getNotificationsSummaryTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getString(PREF_NOTIFICATION_TIMESTAMP, "0");
    }

    public static void setUserFullProfileTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_USER_FULL_PROFILE, timestamp).apply();
    }

    public static long getUserFullProfileTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_USER_FULL_PROFILE, 0);
    }

    public static void setUserFullStatsTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_USER_FULL_STATS, timestamp).apply();
    }

    public static long getUserFullStatsTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_USER_FULL_STATS, 0);
    }

    public static void setWorkoutsTimestamp(long timestamp) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putLong(PREF_WORKOUTS, timestamp).apply();
    }

    public static long getWorkoutsTimestamp() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getLong(PREF_WORKOUTS, 0);
    }

    public static void setHasRegisteredFirebaseTokenOnce(boolean hasRegisteredFirebaseTokenOnce) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putBoolean(PREF_HAS_REGISTERED_FIREBASE, hasRegisteredFirebaseTokenOnce).apply();
    }

    public static boolean getHasRegisteredFirebaseTokenOnce() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getBoolean(PREF_HAS_REGISTERED_FIREBASE, false);
    }

    public static void setLastUsedFirebaseToken(String token) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putString(PREF_LAST_FIREBASE_TOKEN, token).apply();
    }

    public static String getLastUsedFirebaseToken() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getString(PREF_LAST_FIREBASE_TOKEN, null);
    }

    /**
     * Uses its own key, separate from the last used token; both getters return null when unset.
     */
    public static void setUnregisteredFirebaseToken(String token) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putString(PREF_UNREGISTERED_FIREBASE_TOKEN, token).apply();
    }

    public static String getUnregisteredFirebaseToken() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getString(PREF_UNREGISTERED_FIREBASE_TOKEN, null);
    }

    /*
     * User specific preferences
     */

    public static String lastActivityDate() {
        // Returns an empty string when no date is stored or no user is saved.
        return getUserPref(PREF_LAST_ACTIVITY, "");
    }

    /**
     * Dates are compared as strings, so ordering holds only for fixed-width,
     * most-significant-first formats. For example, "0305" beats "0228", but "305" would sort below
     * "0228". An empty stored value accepts any new date, and with no user setUserPref drops the
     * write.
     */
    public static void lastActivityDate(String date) {

        // only change date if it's a newer timestamp - compare string dates
        String oldDate = lastActivityDate();
        if (oldDate.length() == 0 || date.compareTo(oldDate) > 0) {
            Log.d(TAG, "Date is newer than old date " + date + " > " + oldDate);
            setUserPref(PREF_LAST_ACTIVITY, date);
        }
    }


    /*
     * Audio
     */

    public static boolean enableAudio() {
        // Audio is on by default. "1" is returned when the value is unset or no user is stored,
        // and any stored value other than "1" means off.
        return getUserPref(PREF_ENABLE_AUDIO, "1").equals("1");
    }

    /**
     * Stored per user as "1" or "0"; with no stored user, the setting is not saved.
     */
    public static void enableAudio(boolean enabled) {
        setUserPref(PREF_ENABLE_AUDIO, enabled ? "1" : "0");
    }

    public static boolean getHasGoogleFitInitialSync() {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        return settings.getBoolean(PREF_GOOGLE_FIT_INITIAL_SYNC, false);
    }

    /**
     * Uses commit rather than apply, so the flag is on disk before this returns.
     */
    public static void setGoogleFitInitialSync(boolean hasSynced) {
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().putBoolean(PREF_GOOGLE_FIT_INITIAL_SYNC, hasSynced).commit();
    }

    /**
     * Clearing the whole file also removes every user-scoped key, the purchase parts, the Firebase
     * tokens and all timestamps, not just the stored user.
     */
    public static void clearAllPrefs() {
        setUser(null);
        SharedPreferences settings = App.getContext().getSharedPreferences("APP_PREFS", 0);
        settings.edit().clear().commit();
    }
}
