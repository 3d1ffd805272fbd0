/*
 * Downloads the follower summary for one athlete id from the newer API host and parses it into a
 * FollowersSummary. When asked, it also applies the summary's changes to the local follower and
 * following repositories. execute defers the work, so each subscription sends its own request. The
 * HTTP callback checks the transport result, then the body's status and response fields, and
 * settles an AsyncSubject with exactly one outcome. The two repositories are created once per
 * instance and shared by every execute call on it.
 */
package com.melvato.movecoachlib.repository;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class FetchFollowersSummary {
    private static final String TAG = FetchFollowersSummary.class.getSimpleName();

    private FollowingRepository followingRepository;
    private FollowersRepository followersRepository;

    public FetchFollowersSummary() {
        followingRepository = new FollowingRepository();
        followersRepository = new FollowersRepository();
    }

    /**
     * saveData decides whether the parsed summary is written locally and the sync timestamp
     * updated; when it is false, the summary is only emitted.
     */
    public Observable<FollowersSummary> execute(final boolean saveData, final String athleteId, String timestamp) {
        return Observable.defer(new Func0<Observable<FollowersSummary>>() {
            @Override
            public Observable<FollowersSummary> call() {
                final AsyncSubject<FollowersSummary> async = AsyncSubject.create();
                RuncoachRestAdapter restAdapter = RuncoachRestAdapter.getInstance();
                RuncoachApiV2 api = restAdapter.getNewApiRetrofit().create(RuncoachApiV2.class);
                api.getFollowerSummary(athleteId).subscribe(
                        new Action1<Response<JsonObject>>() {
                            @Override
                            public void call(Response<JsonObject> jsonObjectResponse) {
                                // A non-2xx HTTP result is reported as "Error" before the body is
                                // looked at.
                                if (!jsonObjectResponse.isSuccessful()) {
                                    async.onError(new Throwable("Error"));
                                } else {
                                    JsonObject result = jsonObjectResponse.body();
                                    SafeJsonObject json = new SafeJsonObject(result);

                                    String status = json.getString("status");
                                    SafeJsonObject response = json.getSafeJsonObject("response");

                                    // Success needs both a "success" status and a response object;
                                    // otherwise the body's code field decides the error message.
                                    if (status.equals("success") && response != null) {
                                        // The Gson tree is serialised to text and reparsed with
                                        // org.json because FollowersSummary is built from a
                                        // JSONObject; a parse failure lands in the catch and
                                        // becomes "General Error".
                                        String responseString = response.toString();
                                        try {
                                            JSONObject jsonObject = new JSONObject(responseString);
                                            FollowersSummary data = new FollowersSummary(jsonObject);

                                            // In each repository, removals are applied before new
                                            // entries are stored, and pending follows are stored
                                            // into the same following repository as accepted ones.
                                            // The timestamp is only advanced after all five
                                            // writes, in whole seconds, so 12,345 ms becomes 12.
                                            if (saveData) {
                                                followersRepository.deleteFollowers(data.removedFollowers);
                                                followersRepository.storeFollowerList(data.followers);
                                                followingRepository.deleteFollowing(data.removedFollowing);
                                                followingRepository.storeFollowingList(data.following);
                                                followingRepository.storeFollowingList(data.pendingFollowing);

                                                SharedPrefs.setFollowerSummaryTimestamp(DateTime.now().getMillis() / 1000);
                                            }

                                            // Data is emitted whether or not it was saved, and
                                            // onCompleted is what lets the AsyncSubject deliver
                                            // it.
                                            async.onNext(data);
                                            async.onCompleted();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Log.e(TAG, "Unable to parse from gson->JSON for Followers Summary");
                                            async.onError(new Throwable("General Error"));
                                        }
                                    } else {
                                        // Code 91 yields "Bad Token"; every other failed status,
                                        // including a missing response object, is reported as "No
                                        // Internet".
                                        if (json.getInt("code") == 91) {//expired/invalid token
                                            Log.e(TAG, "Expired or invalid token");
                                            async.onError(new Throwable("Bad Token"));
                                        } else {
                                            async.onError(new Throwable("No Internet"));
                                        }
                                    }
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
