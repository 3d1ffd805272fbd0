/*
 * Stores the latest notification payload as a JSON string in the app's private shared preferences.
 * It also exposes the payload as an Observable that re-emits a parsed NotificationData object
 * every time the stored string changes. put writes the preference, and rx-preferences notifies the
 * stream returned by get, so writers and readers communicate only through that key.
 */
package com.melvato.movecoachlib.repository;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.NotificationData;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class NotificationsRepository {
    public static final String KEY_NOTIFICATIONS = "NOTIFICATIONS";

    private static final String TAG = NotificationsRepository.class.getSimpleName();

    SharedPreferences preferences;
    RxSharedPreferences rxPreferences;

    public NotificationsRepository() {
        // "APP_PREFS" in MODE_PRIVATE is the file both the plain editor in put and the reactive
        // wrapper read, so writes from put reach get's subscribers.
        preferences = App.getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
        rxPreferences = RxSharedPreferences.create(preferences);
    }

    /**
     * Each subscriber first gets the current stored value and then a new item after each change to
     * the key.
     */
    public Observable<NotificationData> get() {
        Preference<String> preference = rxPreferences.getString(KEY_NOTIFICATIONS);
        return preference.asObservable()
                .map(new Func1<String, NotificationData>() {
                    @Override
                    public NotificationData call(String s) {
                        Log.i(TAG,"notification repo triggered!");
                        NotificationData data = null;
                        // A null or empty stored string maps to a null NotificationData instead of
                        // being parsed.
                        if(s!=null && !s.equals("")) {
                            JSONObject obj = null;
                            try {
                                obj = new JSONObject(s);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            data = new NotificationData(obj);
                        }
                        return data;
                    }
                });
    }

    /**
     * commit writes the value synchronously before returning. The changed key then makes the
     * stream from get emit again.
     */
    public void put(String value) {
        preferences
                .edit()
                .putString(KEY_NOTIFICATIONS, value)
                .commit();
    }
}
