/*
 * Uploads a photo for a workout as a multipart request and emits the resulting picture path.
 * Arguments are checked inside defer; bad ones yield an error Observable and no request is sent.
 * For a 2xx response the JSON body is inspected, and only when both the top-level status and the
 * nested message read "success" is a Pair with the picture path emitted. Every other response
 * emits null and completes normally, while transport failures reach onError.
 */
package com.melvato.movecoachlib.repository;

import android.util.Pair;

import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.subjects.AsyncSubject;

public class UploadWorkoutPhoto {

    private static final String TAG = UploadWorkoutPhoto.class.getSimpleName();

    /**
     * The Pair's second element is always null here; only the first carries the picture path.
     */
    public Observable<Pair<String, String>> execute2(final String workoutId, final File file) {
        return Observable.defer(new Func0<Observable<Pair<String, String>>>() {
            @Override
            public Observable<Pair<String, String>> call() {
                final AsyncSubject<Pair<String, String>> subject = AsyncSubject.create();
                // The subject is the default result; it is swapped for an error Observable only
                // when the arguments are rejected.
                Observable<Pair<String, String>> returnObservable = subject;

                // Rejects a null or empty workout id, a null file, or a file that does not exist
                // on disk.
                if (workoutId == null || workoutId.isEmpty() || file == null || !file.exists()) {
                    returnObservable = Observable.error(new Throwable("Bad arguments"));
                } else {
                    RuncoachApiV2 apiService = RuncoachRestAdapter.getInstance().getNewApiRetrofit().create(RuncoachApiV2.class);

                    // The whole file becomes the body of the "photo" part, tagged with the
                    // multipart/form-data media type.
                    RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);

                    MultipartBody.Part body = MultipartBody.Part.createFormData("photo", file.getName(), requestBody);
                    // The workout id is sent as a separate plain form field alongside the file
                    // part.
                    MultipartBody.Part bodyParam = MultipartBody.Part.createFormData("workoutid", workoutId);

                    apiService.uploadWorkoutPicture(body, bodyParam).subscribe(
                            new Action1<Response<JsonObject>>() {
                                @Override
                                public void call(Response<JsonObject> response) {
                                    Pair<String, String> outputPair = null;

                                    // successful HTTP status
                                    if (response.isSuccessful() &&
                                            response.body() != null &&
                                            response.body().has("status")) {

                                        // The comparison ignores case, so "Success" and "SUCCESS"
                                        // both count.
                                        Boolean success = response.body().getAsJsonPrimitive("status")
                                                .getAsString().equalsIgnoreCase("success");

                                        if (response.body().has("response")) {
                                            // Defaults to false, so a "response" object without a
                                            // "message" never counts as success.
                                            Boolean successStatus = false;

                                            // had a status message
                                            if (response.body().getAsJsonObject("response").has("message")) {
                                                successStatus = response.body()
                                                        .getAsJsonObject("response")
                                                        .getAsJsonPrimitive("message")
                                                        .getAsString()
                                                        .equalsIgnoreCase("success");

                                            }
                                            // include the updated photo url in the output pair
                                            if (response.body().getAsJsonObject("response").has("picpath")) {
                                                // The path is captured even when the statuses below
                                                // fail, but it is only emitted on the success path.
                                                outputPair = new Pair<>(
                                                        response.body().getAsJsonObject("response").getAsJsonPrimitive("picpath").getAsString(),
                                                        null);
                                            }
                                            // success!
                                            if (success && successStatus) {
                                                subject.onNext(outputPair);
                                                subject.onCompleted();
                                                // Returning here skips the fallback below, so the
                                                // subject gets exactly one value.
                                                return;
                                            }
                                        }
                                    }
                                    // failed, but through no error; send null result
                                    subject.onNext(null);
                                    subject.onCompleted();
                                }
                            },
                            new Action1<Throwable>() {
                                @Override
                                public void call(Throwable throwable) {
                                    subject.onError(throwable);
                                }
                            }
                    );
                }
                return returnObservable;
            }
        });
    }
}
