/*
 * Lets a subclass ask the user for a new profile photo, turn it into a local image file, upload it
 * with the user's token and learn the outcome through the onSetProfilePicComplete hook.
 * promptSetProfilePic must be called first: it stores the token and opens a chooser whose camera
 * or gallery choice comes back in onActivityResult. A camera thumbnail is written straight to a
 * file, while a gallery image is scaled to 500 by 500 by a headless worker fragment. Either path
 * then reaches doUploadPhoto, which shows a blocking progress dialog and runs the request off the
 * main thread, keeping its subscription so onPause can drop it.
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.google.gson.JsonObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Response;

import rx.functions.Action0;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * <pre>
 *
 *         Handles upload of profile pic to the API and sets it for the user.
 *
 * </pre>
 */
public class ProfilePicActivity extends AppCompatActivity {
    private static final String TAG = "ProfilePicActivity";
    /**
     * Both the camera and gallery paths pass this same name to ImageWorkerFragment.
     */
    private static final String TEMP_PROFILE_PIC_FILENAME = "profile_pic";
    /**
     * Target width and height in pixels for a gallery image; the camera thumbnail path does not
     * scale.
     */
    private static final int PROFILE_PIC_SIZE = 500;
    private static final String IMAGE_WORKER_FRAGMENT = "IMAGE_WORKER_FRAGMENT";

    /**
     * Bundle key that carries mToken across activity recreation, which can happen while the camera
     * or gallery app is in front.
     */
    private static final String STATE_USER_TOKEN = "STATE_USER_TOKEN";

    /**
     * Worker fragment without a view, kept so onActivityResult can ask it to scale gallery images.
     */
    private ImageWorkerFragment mImageWorkerFragment;

    private CompositeSubscription subscriptions = new CompositeSubscription();
    /**
     * Token sent with the upload; set by promptSetProfilePic and restored in onCreate.
     */
    private String mToken;

    /**
     * Hook for subclasses, empty here. It receives the server's picPath on success and an empty
     * string on cancel or on any failure handled in this class; it is not called for an upload
     * dropped by onPause.
     */
    protected void onSetProfilePicComplete(String path) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A worker fragment restored after recreation is found by its tag and reused; only when
        // none exists is a new one added, so there is never a second.
        mImageWorkerFragment = (ImageWorkerFragment) getSupportFragmentManager().findFragmentByTag(IMAGE_WORKER_FRAGMENT);
        if (mImageWorkerFragment == null) {
            mImageWorkerFragment = new ImageWorkerFragment();
            getSupportFragmentManager().beginTransaction().add(mImageWorkerFragment, IMAGE_WORKER_FRAGMENT).commitAllowingStateLoss();
        }
        // Restoring the token lets a result that arrives after recreation still be uploaded with
        // it.
        if(savedInstanceState != null) {
            mToken = savedInstanceState.getString(STATE_USER_TOKEN);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_USER_TOKEN, mToken);
    }

    /**
     * Request codes that let onActivityResult tell a camera result from a gallery one.
     */
    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful camera or gallery result leads to an upload, any other result for these two
        // codes (such as RESULT_CANCELED) reports an empty path, and other request codes are
        // ignored.
        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // get the image from the camera intent as thumbnail
            if(data.getExtras() != null && data.getExtras().get("data") != null) {
                // Without a requested output file the camera returns only a small bitmap in the
                // "data" extra; it is stored as a JPEG at quality 100 and that path is uploaded.
                Bitmap bmp = (Bitmap) data.getExtras().get("data");
                String thumbnailPath = ImageWorkerFragment.storeImage(bmp, TEMP_PROFILE_PIC_FILENAME,
                                                                      Bitmap.CompressFormat.JPEG, 100, false);
                doUploadPhoto(thumbnailPath);
            } else {
                Log.e(TAG, "Failed getting thumbnail bmp from camera intent");
                onSetProfilePicComplete("");
            }

        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            // get the path for the image data in the gallery
            Uri imageUri = data.getData();

            // Scaling runs through the worker fragment, and the upload starts only from its
            // callback with the resulting path.
            mImageWorkerFragment.scale(imageUri, TEMP_PROFILE_PIC_FILENAME, PROFILE_PIC_SIZE, PROFILE_PIC_SIZE, new ImageWorkerFragment.OnImageWorkerFinished() {
                @Override
                public void onFinished(String imagePath) {
                    doUploadPhoto(imagePath);
                }
            });

        } else if (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA) {
            // photo was not retrieved
            onSetProfilePicComplete("");
        }
    }

    @Override
    protected void onPause() {
        // clear() rather than unsubscribe() keeps the CompositeSubscription usable for later
        // uploads. An upload still in flight is dropped, so neither callback runs for it, but its
        // progress dialog is dismissed.
        subscriptions.clear();
        super.onPause();
    }

    private void doUploadPhoto(String imagePath) {
        Log.d(TAG, "Uploading photo to API: " + imagePath);
        // A null path reports an empty result at once, without any request.
        if(imagePath == null) {
            onSetProfilePicComplete("");
        } else {
            File imageFile = new File(imagePath);
            final ProgressDialog progressDlg = new ProgressDialog(this);
            progressDlg.setMessage(getString(R.string.upload_photo_progress_dlg_message));
            progressDlg.setIndeterminate(true);
            // The dialog cannot be cancelled, so it stays until one of the two callbacks dismisses
            // it or the upload is unsubscribed.
            progressDlg.setCancelable(false);
            progressDlg.show();

            RuncoachApiV2 api = RuncoachRestAdapter.getInstance().getOldApiRetrofit().create(RuncoachApiV2.class);
            // The file is sent as a multipart part named "photo" under the file's own name.
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), imageFile);
            MultipartBody.Part body = MultipartBody.Part.createFormData("photo", imageFile.getName(), requestFile);
            // The request runs on the IO scheduler and its results arrive on the main thread,
            // where the dialog and hook are touched. doOnUnsubscribe closes the dialog when
            // onPause clears the subscription; it can also run after a callback has finished,
            // which is why it checks isShowing first.
            subscriptions.add(api.uploadProfilePicture(mToken, body)
                                      .subscribeOn(Schedulers.io())
                                      .observeOn(AndroidSchedulers.mainThread())
                                      .doOnUnsubscribe(new Action0() {
                                                @Override
                                                public void call() {
                                                    if(progressDlg.isShowing()) {
                                                        progressDlg.dismiss();
                                                    }
                                                }
                                            })
                                      .subscribe(new Action1<Response<JsonObject>>() {
                                                @Override
                                                public void call(Response<JsonObject> jsonObjectResponse) {
                                                    if(progressDlg != null && progressDlg.isShowing()) {
                                                        progressDlg.dismiss();
                                                    }
                                                    // Success needs a 2xx response, a body, a "status"
                                                    // equal to "success" in any letter case, and a
                                                    // "response" object holding "picPath". For example
                                                    // {"status":"SUCCESS","response":{"picPath":"p.jpg"}}
                                                    // reports p.jpg; any missing piece falls through to
                                                    // the error display with the body, which Retrofit
                                                    // leaves null for a non-2xx response.
                                                    if(jsonObjectResponse.isSuccessful() && jsonObjectResponse.body() != null
                                                            && jsonObjectResponse.body().has("status")
                                                            && jsonObjectResponse.body().getAsJsonPrimitive("status").getAsString().equalsIgnoreCase("success")) {

                                                        JsonObject response = jsonObjectResponse.body().getAsJsonObject("response");
                                                        if(response != null && response.has("picPath")) {
                                                            onSetProfilePicComplete(response.get("picPath").getAsString());
                                                            return;
                                                        }
                                                    }
                                                    App.displayResponseError(ProfilePicActivity.this, jsonObjectResponse.body());
                                                    onSetProfilePicComplete("");
                                                }
                                            },
                                            new Action1<Throwable>() {
                                                @Override
                                                public void call(Throwable throwable) {
                                                    if(progressDlg != null && progressDlg.isShowing()) {
                                                        progressDlg.dismiss();
                                                    }
                                                    // Errors raised by the request itself carry no body,
                                                    // so null is shown.
                                                    App.displayResponseError(ProfilePicActivity.this, null);
                                                    onSetProfilePicComplete("");
                                                }
                                            }));
        }
    }

    /**
     * Entry point for subclasses. The token is stored before the dialog opens because the upload
     * only happens later, from onActivityResult.
     */
    public void promptSetProfilePic(String token) {
        mToken = token;
        // prompt the user for an image
        Log.i(TAG, "prompt set profile pic");
        AlertDialog.Builder builder = new AlertDialog.Builder(ProfilePicActivity.this);
        builder.setTitle(R.string.edit_profile_photo_dialog_title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        onSetProfilePicComplete("");
                    }
                })
                .setItems(R.array.edit_profile_photo_dialog_options, new DialogInterface.OnClickListener() {
                    // Index 0 opens the camera; every other index of the options array opens the
                    // gallery chooser.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // user clicked an option
                        if (which == 0) {
                            // show the camera control
                            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                            startActivityForResult(cameraIntent, REQUEST_CAMERA);

                        } else {
                            // show gallery control
                            Intent intent = new Intent();
                            intent.setType("image/*");
                            intent.setAction(Intent.ACTION_GET_CONTENT);
                            // The chooser lets the user pick which app supplies the image, and its
                            // result returns under REQUEST_GALLERY.
                            startActivityForResult(Intent.createChooser(intent, null), REQUEST_GALLERY);
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

}
