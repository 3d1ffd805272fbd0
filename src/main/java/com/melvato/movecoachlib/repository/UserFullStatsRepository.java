/*
 * Stores the full user stats as a JSON string in the shared "APP_PREFS" preferences and exposes
 * them as an Observable of PPUserFullStats. get emits on every change to the key and parses the
 * string with org.json, while put writes the raw string.
 */
package com.melvato.movecoachlib.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.PPUserFullStats;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class UserFullStatsRepository {
    public static final String KEY_FULL_USER_STATS = "FULL_USER_STATS";

    private static final String TAG = UserFullStatsRepository.class.getSimpleName();

    SharedPreferences preferences = App.getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    RxSharedPreferences rxPreferences = RxSharedPreferences.create(preferences);

    public Observable<PPUserFullStats> get() {
        Preference<String> fullUserStatsPref = rxPreferences.getString(KEY_FULL_USER_STATS);

        return fullUserStatsPref.asObservable()
                .map(new Func1<String, PPUserFullStats>() {
                    @Override
                    public PPUserFullStats call(String s) {
                        PPUserFullStats fullUserStats = null;
                        // An empty string is not special-cased here; it fails to parse below and
                        // so also becomes null.
                        if (s != null) {
                            try {
                                // Any string that org.json cannot parse as an object is swallowed
                                // and emitted as null, so malformed data never errors the stream.
                                fullUserStats = new PPUserFullStats(new JSONObject(s));
                            } catch (JSONException e) {
                                // unable to convert JSON string to JSON object
                                // i.e., unexpected format
                            }
                        }
                        return fullUserStats;
                    }
                });
    }

    public void put(String json) {
        // commit writes synchronously, so the change reaches get subscribers after this call.
        preferences.edit().putString(KEY_FULL_USER_STATS, json).commit();
    }
}
