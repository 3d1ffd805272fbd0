/*
 * Keeps the raw JSON array of pending requests under one SharedPreferences key and turns it into
 * Request objects on read. put stores the string as given, and get watches that key, so each put
 * re-emits a freshly parsed list to existing subscribers.
 */
package com.melvato.movecoachlib.repository;

import android.content.Context;
import android.content.SharedPreferences;

import com.f2prateek.rx.preferences.Preference;
import com.f2prateek.rx.preferences.RxSharedPreferences;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.model.Request;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import rx.Observable;
import rx.functions.Func1;

public class RequestsRepository {
    private static final String TAG = RequestsRepository.class.getSimpleName();

    /**
     * Created eagerly when the class loads, which also opens APP_PREFS, so App.getContext() must
     * already be available by then.
     */
    private static RequestsRepository ourInstance = new RequestsRepository();


    SharedPreferences preferences = App.getContext().getSharedPreferences("APP_PREFS", Context.MODE_PRIVATE);
    RxSharedPreferences rxPreferences = RxSharedPreferences.create(preferences);

    public static RequestsRepository getInstance() {
        return ourInstance;
    }

    public static final String KEY_REQUESTS = "REQUESTS";


    public Observable<List<Request>> get(){

        Preference<String> preference = rxPreferences.getString(KEY_REQUESTS);


        // Emits the current value on subscription and again after every change to the key.
        return preference.asObservable().map(new Func1<String, List<Request>>() {
            @Override
            public List<Request> call(String s) {


                // A missing, empty or unparsable value yields null, not an empty list, so
                // subscribers must handle null.
                if(s == null || s.equals("") ) return null;

                JSONArray json = null;
                try {
                    json = new JSONArray(s);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                List<Request> requests = new ArrayList<>();

                for( int i=0; i<json.length(); i++ ) {

                    // Elements that are not objects are skipped. For example "[5, {"follow":{}}]"
                    // gives one Request, built from the whole element through FollowUser.
                    if(json.optJSONObject(i) != null) {
                        if (json.optJSONObject(i).has("follow")) {

                            FollowersSummary.FollowUser followUser = new FollowersSummary.FollowUser(json.optJSONObject(i));
                            Request r = new Request(followUser);
                            requests.add(r);

                        } else {
                            Request r = new Request(json.optJSONObject(i));
                            requests.add(r);
                        }
                    }
                }

                return requests;
            }
        });


    }

    public void put(String data) {

        // commit writes synchronously, so the write is finished when put returns.
        preferences.edit().putString(KEY_REQUESTS, data).commit();

    }


}
