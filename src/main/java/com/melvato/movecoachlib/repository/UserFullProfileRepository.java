/*
 * Stores the full user profile as a JSON string in the shared "APP_PREFS" preferences and reads it
 * back as a PPUserFullProfile. get returns an Observable built on RxSharedPreferences, which emits
 * the stored value and again after each change, while getAsObject reads once. put writes the raw
 * string that both readers parse.
 */
package com.melvato.movecoachlib.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.util.SafeJsonObject;

import rx.Observable;
import rx.functions.Func1;

public class UserFullProfileRepository {
    public static final String KEY_FULL_USER_PROFILE = "FULL_USER_PROFILE";
    private static final String TAG = UserFullProfileRepository.class.getSimpleName();

    /**
     * Each instance opens the same "APP_PREFS" file as UserFullStatsRepository; the two are told
     * apart only by key.
     */
    SharedPreferences preferences = App.getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    RxSharedPreferences rxPreferences = RxSharedPreferences.create(preferences);

    public Observable<PPUserFullProfile> get() {
        Preference<String> fullUserProfilePref = rxPreferences.getString(KEY_FULL_USER_PROFILE);

        return fullUserProfilePref.asObservable()
                .map(new Func1<String, PPUserFullProfile>() {
                    @Override
                    public PPUserFullProfile call(String s) {
                        // Null or an empty string maps to a null profile, so subscribers must
                        // handle null before any profile has been stored.
                        PPUserFullProfile fullUserProfile = (s != null && !s.equals(""))
                                ? PPUserFullProfile.newInstance(new SafeJsonObject(s))
                                : null;

                        return fullUserProfile;
                    }
                });
    }
    /**
     * An absent key yields "" here, which goes straight to SafeJsonObject without the empty check
     * that get applies.
     */
    public PPUserFullProfile getAsObject() {
        return PPUserFullProfile.newInstance(new SafeJsonObject(preferences.getString(KEY_FULL_USER_PROFILE, "")));
    }

    public void put(String json) {
        // commit writes synchronously, and the change is also delivered to observers of get.
        preferences.edit().putString(KEY_FULL_USER_PROFILE, json).commit();
    }
}
