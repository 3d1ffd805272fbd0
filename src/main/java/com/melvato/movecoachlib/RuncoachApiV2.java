package com.melvato.movecoachlib;

import com.melvato.movecoachlib.dto.LegacyResponse;
import com.melvato.movecoachlib.dto.Response;
import com.melvato.movecoachlib.model.ChallengeData;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.model.Coach;
import com.melvato.movecoachlib.model.FitnessLevel;
import com.melvato.movecoachlib.model.InviteEmailValidation;
import com.melvato.movecoachlib.model.InviteList;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.model.SubscriptionInfo;
import com.melvato.movecoachlib.model.TodayPageData;
import com.google.gson.JsonObject;

import java.util.Map;

import okhttp3.MultipartBody;

import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

import rx.Observable;

public interface RuncoachApiV2 {

    /**
     * Interface fields are implicitly public, static and final. These must stay compile-time
     * constants because they are concatenated into an annotation value. Each starts with "&" so it
     * can follow "?": uploadProfilePicture's path becomes
     * "mobilePhoto.php?&devKey=...&devCode=rc_mobile_app", with devKey first, and Retrofit then
     * appends the token query after another "&".
     */
    static final String API_DEV_CODE = "&devCode=rc_mobile_app";
    /**
     * Sent in the URL of every profile photo upload, next to the user token. Among the paths here,
     * only uploadProfilePicture uses it, so changing it affects that request alone.
     */
    static final String API_DEV_KEY = "&devKey=YOUR_DEV_KEY";

    /**
     * Gets page information from mobile's "Today" Tab.
     *
     * Path: /mobile/today
     *
     * @return An instance of {@link TodayPageData.java}.
     */
    @GET("mobile/today")
    Observable<Response<TodayPageData>> getTodayPage();

    @DELETE("workout/{id}")
    Observable<Response<Void>> deleteWorkout(@Path("id") String id);

    /**
     * Gets a list of challenge specs.
     *
     * Path: /challenge/types
     *
     * @return An instance of {@link ChallengeSpec.java}.
     */
    @GET("challenge/types")
    Observable<Response<ChallengeSpec>> getChallengeSpec();

    /**
     * Get a list of a user's challenges.
     *
     * Path: /challenges/
     *
     * @return An instance of {@link ChallengeData.java}.
     */
    @GET("challenges/")
    Observable<Response<ChallengeData>> getChallenges();

    /**
     * Uploads a challenge to the server.
     *
     * Path: /challenge
     *
     * @param challenge
     */
    @POST("challenge")
    Observable<Response<Void>> uploadChallenge(@Body JsonObject challenge);

    /**
     * Gets a challenge by the challenge's id.
     *
     * Path: /challenge/{id}
     *
     * @param id
     * @return An instance of {@link Response<JsonObject>}.
     */
    @GET("challenge/{id}")
    Observable<retrofit2.Response<JsonObject>> getChallenge(@Path("id") String id);

    /**
     * Cancels a challenge by the challenge's id.
     *
     * Path: /challenge/{id}
     *
     * @param id
     */
    @DELETE("challenge/{id}")
    Observable<Void> cancelChallenge(@Path("id") String id);

    /**
     * Allows you to join a challenge by the challenge's id.
     *
     * Path: /challenge/{id}/join
     *
     * @param id
     */
    @PUT("challenge/{id}/join")
    Observable<Void> joinChallenge(@Path("id") String id);

    /**
     * Allows you to quit a challenge by the challenge's id.
     *
     * Path: /challenge/{id}/quit
     *
     * @param id
     */
    @PUT("challenge/{id}/quit")
    Observable<Void> quitChallenge(@Path("id") String id);

    /**
     * Allows you to decline a challenge by the challenge's id.
     *
     * Path: /challenge/{id}/decline
     *
     * @param id
     */
    @PUT("challenge/{id}/decline")
    Observable<Void> declineChallenge(@Path("id") String id);

    /**
     * Get a list of users who can be invited to a challenge.
     *
     * Path: /challenge/{id}/participants/possible
     *
     * @param id
     * @param name of user who is challenged
     * @param isFollower
     * @param isFollowing
     * @param execId
     * @param teamId
     * @param skip starting page
     * @param athleteType
     *
     * @return An instance of {@link InviteList.java}.
     */
    @GET("challenge/{id}/participants/possible")
    Observable<Response<InviteList>> getInviteData(
            @Path("id") String id,
            @Query("name") String name,
            @Query("isFollower") Integer isFollower,
            @Query("isFollowing") Integer isFollowing,
            @Query("execID") String execId,
            @Query("teamID") String teamId,
            @Query("skip") Integer skip,
            @Query("athleteType") String athleteType
    );

    /**
     * Creates a challenge invitation to a user by the challenge's id
     * and challenged user's id.
     *
     * Path: /challenge/{id}/participants/{userIds}
     *
     * @param id
     * @param userIds
     */
    @POST("challenge/{id}/participants/{userIds}")
    Observable<Response<Void>> inviteUsers(@Path("id") String id, @Path(value = "userIds", encoded = true) String userIds);

    /**
     * Invites a user to a challenge by their email.
     *
     * Path: /invite
     *
     * @param email
     * @param challengeId
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @FormUrlEncoded
    @POST("invite")
    Observable<retrofit2.Response<JsonObject>> postEmailInvite(@Field("email") String email, @Field("challengeID") String challengeId);

    /**
     * Updates the open invite setting of a challenge.
     *
     * Path: /challenge/{id}
     *
     * @param id
     * @param isOpen
     */
    @PUT("challenge/{id}")
    Observable<Void> updateChallengeInviteSetting(@Path("id") String id, @Query("openInvite") int isOpen);

    /**
     * Get a coach's data.
     *
     * Path: /coach
     *
     * @return An instance of {@link Response<Coach.java>}.
     */
    @GET("coach")
    Observable<Response<Coach>> getCoach();

    /**
     * Get a list of weekly summaries.
     *
     * Path: /workout/summary/{startDate}/{endDate}
     *
     * @param startDate
     * @param endDate
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("workout/summary/{startDate}/{endDate}")
    Observable<Response<JsonObject>> getWeeklySummaries(@Path("startDate") String startDate, @Path("endDate") String endDate);

    /**
     * Recalculates a coach's schedule.
     *
     * Path: /mobileApi.php?com=Workout&opt=recalculateSchedule
     *
     * @param scheduleData
     * @param apiToken
     */
    @POST("mobileApi.php?com=Workout&opt=recalculateSchedule")
    Observable<Void> recalculateSchedule(@Body JsonObject scheduleData, @Query("token") String apiToken);

    /**
     * Requests a user's google fit sync data.
     *
     * Path: /googlefit/sync
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("googlefit/sync")
    Observable<Response<JsonObject>> getGoogleFitRegistration();

    /**
     * Posts a user's google fit sync data.
     *
     * Path: /googlefit/sync/steps
     *
     * @param data
     * @return An instance of {@link Response<Void>}.
     */
    @POST("googlefit/sync/steps")
    Observable<Response<Void>> postGoogleFitData(@Body JsonObject data);

    /**
     * Registers a user's step counter sensor.
     *
     * Path: /android/sync
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @PUT("android/sync")
    Observable<Response<JsonObject>> registerStepCounterSensor();

    /**
     * Deregisters a user's step counter sensor.
     *
     * Path: /android/sync
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @DELETE("android/sync")
    Observable<Response<JsonObject>> deregisterStepCounterSensor();

    /**
     * Requests a user's step counter sensor data.
     *
     * Path: /android/sync
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("android/sync")
    Observable<Response<JsonObject>> getStepCounterRegistration();

    /**
     * Posts a user's step counter sensor data.
     *
     * Path: /android/sync/steps
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @POST("android/sync/steps")
    Observable<Response<JsonObject>> postStepCounterData(@Body JsonObject data);

    /**
     * Registers a device for push notifications.
     *
     * Path: /push
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @POST("push")
    Observable<Response<JsonObject>> registerForPushNotifications(@Body JsonObject data);

    /**
     * Deregisters a device for push notifications.
     *
     * Path: /push
     *
     * @param registrationId
     * @param packageName
     */
    @DELETE("push/")
    Observable<Void> deregisterForPushNotifications(
            @Query("deviceToken") String registrationId,
            @Query("packageName") String packageName);

    /**
     * Get a list of email validations.
     *
     * Path: /invite/validations
     */
    @GET("invite/validations")
    Observable<Response<InviteEmailValidation>> getEmailValidations();

    /**
     * Posts a subscription purchase receipt.
     *
     * Path: /iap
     *
     * @param googlePlayReceipt
     * @return An instance of {@link Response<Void>}.
     */
    @POST("iap")
    Observable<Response<Void>> postSubscriptionReceipt(@Body JsonObject googlePlayReceipt);

    /**
     * Deletes a user's subscription data.
     *
     * Path: /iap
     *
     * @param googlePlayReceipt
     */
    @HTTP(method = "DELETE", path = "iap", hasBody = true)
    Observable<Void> deleteSubscription(@Body JsonObject googlePlayReceipt);

    /**
     * Requests a user's subscription.
     *
     * Path: /subscription
     *
     * @return An instance of {@link Response<SubscriptionInfo.java>}.
     */
    @GET("subscription")
    Observable<Response<SubscriptionInfo>> getSubscriptionInfo();

    /**
     * Gets a user's deleted workouts via time.
     *
     * Path: /movecoachapi/v3/workout/deletelist/{timestamp}
     *
     * @param timestamp
     */
    @GET("movecoachapi/v3/workout/deletelist/{timestamp}")
    Observable<retrofit2.Response<JsonObject>> getDeletedWorkouts(@Path("timestamp") long timestamp);

    /**
     * Gets the product list for an Android Move Coach app.
     *
     * Path: /iap.json
     *
     * @return An instance of {@link Observable<JsonObject.java>}.
     */
    @GET("iap.json")
    Observable<JsonObject> getProductList();

    /**
     * Gets the product list for an Android Runners World app.
     *
     * Path: /iap-android-myRunPlan.json
     *
     * @return An instance of {@link Observable<JsonObject.java>}.
     */
    @GET("iap-android-myRunPlan.json")
    Observable<JsonObject> getProductListRunnersWorld();

    /**
     * Requests the user's profile.
     *
     * Path: /movecoachapi/v3/user/profile
     */
    @GET("movecoachapi/v3/user/profile/")
    Observable<retrofit2.Response<JsonObject>> getUserProfile();

    /**
     * Allows a user to login to their account using a username and a password.
     *
     * Path: /movecoachapi/v3/user/login
     *
     * @param username
     * @param password
     */
    @FormUrlEncoded
    @POST("/movecoachapi/v3/user/login")
    Observable<retrofit2.Response<JsonObject>> usernamePasswordLogin(
            @Field("username") String username,
            @Field("password") String password);

    /**
     * Allows a user to receive instructions on how to change their password.
     *
     * Path: /plusplus/forgotPassword.php
     *
     * @param csrf
     * @param username
     * @param vsrc
     */
    @FormUrlEncoded
    @POST("/plusplus/forgotPassword.php")
    Observable<retrofit2.Response<JsonObject>> forgotPassword(
            @Field("csrf") String csrf,
            @Field("email") String username,
            @Field("vsrc") String vsrc);

    /**
     * Allows a user to post a workout.
     *
     * Path: /movecoachapi/v3/workout/new
     *
     * @param workout
     */
    @FormUrlEncoded
    @POST("movecoachapi/v3/workout/new")
    Observable<retrofit2.Response<JsonObject>> uploadWorkout(@FieldMap Map<String, String> workout);

    /**
     * Allows a user to update a workout.
     *
     * Path: /movecoachapi/v3/workout/update/{workoutId}
     *
     * @param id
     * @param workout
     */
    @FormUrlEncoded
    @PUT("movecoachapi/v3/workout/update/{workoutId}")
    Observable<retrofit2.Response<JsonObject>> updateWorkout(@Path("workoutId") String id, @FieldMap Map<String, String> workout);

    /**
     * @param showprivate
     */
    @FormUrlEncoded
    @PUT("movecoachapi/v3/user/profile/")
    Observable<retrofit2.Response<JsonObject>> setUserProfile(@Field("showprofile") String showprivate);

    /**
     * Allows a user to update a race.
     *
     * Path: /movecoachapi/v3/race/update/{workoutId}
     *
     * @param race
     */
    @FormUrlEncoded
    @PUT("movecoachapi/v3/race/update/{workoutId}")
    Observable<retrofit2.Response<JsonObject>> updateRace(@Path("workoutId") String workoutId, @FieldMap Map<String, String> race);

    /**
     * Gets a list of race data.
     *
     * Path: /movecoachapi/v3/race/list/
     */
    @GET("movecoachapi/v3/race/list/")
    Observable<retrofit2.Response<JsonObject>> getRaceList();

    /**
     * @param csrf
     */
    @FormUrlEncoded
    @POST("/eventData.php")
    Observable<retrofit2.Response<JsonObject>> retrieveEventData(@Field("csrf") String csrf);

    /**
     * Requests a user's full profile.
     *
     * Path: /movecoachapi/v3/user/fullprofile
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/user/fullprofile")
    Observable<retrofit2.Response<JsonObject>> getFullProfile();

    /**
     * Requests another user's full profile.
     *
     * Path: /movecoachapi/v3/user/fullprofile/{userId}
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/user/fullprofile/{userId}")
    Observable<retrofit2.Response<JsonObject>> getOtherUserFullProfile(@Path("userId") String userId);

    /**
     * Posts a user's profile picture.
     *
     * Path: /mobilePhoto.php?&devKey=YOUR_DEV_KEY&devCode=rc_mobile_app
     *
     * @param userToken
     * @param filePart
     */
    @Multipart
    @POST("mobilePhoto.php?" + API_DEV_KEY + API_DEV_CODE)
    Observable<retrofit2.Response<JsonObject>> uploadProfilePicture(
            @Query("token") String userToken,
            @Part MultipartBody.Part filePart);

    /**
     * Posts a user's workout picture.
     *
     * Path: /movecoachapi/v3/workout/image
     *
     * @param userToken
     * @param workoutIdPart
     */
    @Multipart
    @POST("movecoachapi/v3/workout/image")
    Observable<retrofit2.Response<JsonObject>> uploadWorkoutPicture(
            @Part MultipartBody.Part userToken,
            @Part MultipartBody.Part workoutIdPart);

    /**
     * Gets a user's workouts on a schedule between dates.
     *
     * @param dateStart
     * @param dateEnd
     */
    @GET("movecoachapi/v3/workout/list/{startDate}/{endDate}")
    Observable<retrofit2.Response<JsonObject>> getWorkoutsBetweenDates(@Path("startDate") String dateStart, @Path("endDate") String dateEnd);

    /**
     * Requests the full stats of a user only with user information.
     *
     * Path: /movecoachapi/v3/user/fullstats/{userId}/points/1
     *
     * @param userId
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/user/fullstats/{userId}/points/1/")
    Observable<retrofit2.Response<JsonObject>> getFullStatsForUserId(@Path("userId") String userId);

    /**
     * Requests the full stats of a user.
     *
     * Path: /movecoachapi/v3/user/fullstats/points/1
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/user/fullstats/points/1")
    Observable<retrofit2.Response<JsonObject>> getFullStats();

    /**
     * @param device
     * @param event
     */
    @FormUrlEncoded
    @POST("/usage")
    Observable<retrofit2.Response<JsonObject>> userAppScreen(
            @Field("action") String device,
            @Field("source") String event);

    /**
     * @param fields
     */
    @FormUrlEncoded
    @PUT("movecoachapi/v3/user/hi5")
    Observable<retrofit2.Response<JsonObject>> highFiveUser(@FieldMap Map<String, String> fields);

    /**
     * @param fields
     */
    @FormUrlEncoded
    @PUT("movecoachapi/v3/user/hi5")
    Observable<retrofit2.Response<JsonObject>> unHighFiveUser(@FieldMap Map<String, String> fields);

    /**
     * Gets a workout with its GPS splits.
     *
     * @param workoutId
     */
    @GET("movecoachapi/v3/workout/{workoutId}/gps/splits/")
    Observable<retrofit2.Response<JsonObject>> getWorkout(@Path("workoutId") String workoutId);

    /**
     * Get a list of company achievements.
     *
     * Path: /movecoachapi/v3/leaderboard/achievements/company/
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/leaderboard/achievements/company/")
    Observable<retrofit2.Response<JsonObject>> getCompanyAchievements();

    /**
     * Get a list of an office's achievements.
     *
     * Path: /movecoachapi/v3/leaderboard/achievements/office/{officeId}
     *
     * @param id
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/leaderboard/achievements/office/{officeId}")
    Observable<retrofit2.Response<JsonObject>> getOfficeAchievements(@Path("officeId") String id);


    /**
     * Get an executive's achievements by their id.
     *
     * Path: /movecoachapi/v3/leaderboard/achievements/exec/{execId}
     *
     * @param id
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/leaderboard/achievements/exec/{execId}")
    Observable<retrofit2.Response<JsonObject>> getExecAchievements(@Path("execId") String id);

    /**
     * Get a list of a subcompany's achievements.
     *
     * Path: /movecoachapi/v3/leaderboard/achievements/subcompany/
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/leaderboard/achievements/subcompany/")
    Observable<retrofit2.Response<JsonObject>> getSubcompanyAchievements();

    /**
     * Get a list of a competitor's achievements by their Id.
     *
     * Path: /movecoachapi/v3/leaderboard/achievements/subcomp/{compID}
     *
     * @param id
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("movecoachapi/v3/leaderboard/achievements/subcomp/{compID}")
    Observable<retrofit2.Response<JsonObject>> getSubcompAchievements(@Path("compID") String id);

    /**
     * Get a list of notifications.
     *
     * Path: /notifications/user/?includeChallenges=1
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("notifications/user/?includeChallenges=1")
    Observable<retrofit2.Response<JsonObject>> getNotifications();

    /**
     * Set notifications to a read status.
     *
     * Path: /notifications/{notificationId}
     *
     * @param id
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @PUT("notifications/{notificationId}")
    Observable<retrofit2.Response<JsonObject>> setNotificationAsRead(@Path("notificationId") String id);

    /**
     * Get a list of the follow requests.
     *
     * Path: /notifications/user/?includeActionable=2&includeChallenges=1
     *
     * @return An instance of {@link Response<JsonObject.java>}.
     */
    @GET("/notifications/user/?includeActionable=2&includeChallenges=1")
    Observable<retrofit2.Response<JsonObject>> getRequests();

    /**
     * Accept a users follow request by their id.
     *
     * Path: /followers/approve/{athleteId}
     *
     * @param id userId of user who requested to follow
     */
    @PUT("followers/approve/{athleteId}")
    Observable<Void> acceptFollowRequest(@Path("athleteId") String id);

    /**
     * Decline a users follow request by their id.
     *
     * Path: /followers/ignore/{athleteId}
     *
     * @param id userId of user who requested to follow
     */
    @PUT("followers/ignore/{athleteId}")
    Observable<Void> ignoreFollowRequest(@Path("athleteId") String id);

    /**
     * Get information about a users followers.
     *
     * Path: /followers/summary/{athleteId}
     *
     * @param id userId of the user.
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("followers/summary/{athleteId}")
    Observable<retrofit2.Response<JsonObject>> getFollowerSummary(@Path("athleteId") String id);

    /**
     * Follow a user by their id.
     *
     * Path: /follow/{athleteId}
     *
     * @param id userId of the user you want to follow.
     */
    @POST("follow/{athleteId}")
    Observable<Void> follow(@Path("athleteId") String id);

    /**
     * UnFollow a user by their id.
     *
     * Path: /unfollow/{athleteId}
     *
     * @param id userId of the user you want to unfollow.
     */
    @DELETE("unfollow/{athleteId}")
    Observable<Void> unfollow(@Path("athleteId") String id);

    /**
     * Gets company specific leaderboard data.
     *
     * Path: /movecoachapi/v3/leaderboard/company/points/1
     *
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("movecoachapi/v3/leaderboard/company/points/1")
    Observable<retrofit2.Response<JsonObject>> getCompanyLeaderboardData();

    /**
     * Gets the leaderboard data for the user who is logged in.
     *
     * Path: /movecoachapi/v3/leaderboard/
     *
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("movecoachapi/v3/leaderboard/")
    Observable<retrofit2.Response<JsonObject>> getLeaderboardData();

    /**
     * Gets subcompany specific leaderboard data.
     *
     * Path: /movecoachapi/v3/leaderboard/subcompany/points/1
     *
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("movecoachapi/v3/leaderboard/subcompany/points/1")
    Observable<retrofit2.Response<JsonObject>> getSubcompanyLeaderboardData();

    /**
     * Gets leaderboard data filtered by an office's id.
     *
     * Path: /movecoachapi/v3/leaderboard/office/points/1/{officeId}
     *
     * @param id
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("movecoachapi/v3/leaderboard/office/points/1/{officeId}")
    Observable<retrofit2.Response<JsonObject>> getOfficeLeaderboardData(@Path("officeId") String id);

    /**
     * Get a list of leaderboard information filtered by an executive's id.
     *
     * Path: /movecoachapi/v3/leaderboard/exec/points/1/{execId}
     *
     * @param id
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("movecoachapi/v3/leaderboard/exec/points/1/{execId}")
    Observable<retrofit2.Response<JsonObject>> getExecLeaderboardData(@Path("execId") String id);

    /**
     * @param id
     * @return An instance of {@link JsonObject.java}.
     */
    @GET("movecoachapi/v3/leaderboard/subcomp/{compID}/points/1")
    Observable<retrofit2.Response<JsonObject>> getSubcompLeaderboardData(@Path("compID") String id);


    /**
     * The body is parsed by Gson into the LegacyResponse envelope rather than Response, so callers
     * read messages through that wrapper. The acknowledgeMessage overloads that follow differ only
     * by parameter type. A long id goes to message/{messageId} and a String goes to the type path,
     * and Retrofit writes either value into the path in its string form.
     */
    @GET("movecoachapi/v3/user/messages")
    Observable<LegacyResponse<MessagesResponse>> getMessages();

    /**
     * @param messageId
     */
    @PUT("movecoachapi/v3/user/messages/message/{messageId}")
    Observable<Void> acknowledgeMessage(@Path("messageId") long messageId);

    /**
     * @param messageType
     */
    @PUT("movecoachapi/v3/user/messages/{messageType}")
    Observable<Void> acknowledgeMessage(@Path("messageType") String messageType);

    /**
     * @param imageId
     */
    @DELETE("movecoachapi/v3/workout/image/{imageId}")
    Observable<retrofit2.Response<JsonObject>> deleteWorkoutPicture(@Path("imageId") String imageId);

    /**
     * Shares the messages path prefix and the LegacyResponse envelope with getMessages. A failing
     * status arrives as an Observable error, because the return type carries only the body.
     */
    @GET("movecoachapi/v3/user/messages/fitness")
    Observable<LegacyResponse<FitnessLevel>> getFitnessLevel();

    /**
     * @param vo2id
     */
    @GET("movecoachapi/v3/workout/recalc/{vo2Id}/decline")
    Observable<LegacyResponse<JsonObject>> declineNewFitnessLevel(@Path("vo2Id") String vo2id);

    /**
     * Overload for when there is no vo2 id; the one above puts the given id between recalc and
     * decline. Both wrap an untyped JsonObject in LegacyResponse, so callers read fields by name.
     */
    @GET("movecoachapi/v3/workout/recalc/decline")
    Observable<LegacyResponse<JsonObject>> declineNewFitnessLevel();
}
