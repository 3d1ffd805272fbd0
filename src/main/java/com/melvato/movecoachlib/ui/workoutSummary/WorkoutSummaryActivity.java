/*
 * Shows the summary of one workout and lets the user attach a photo from the camera or the
 * gallery. The static starter puts the workout id and two flags into the intent, onCreate reads
 * them, and presenter() hands them to a WorkoutSummaryPresenter. A picked or captured image is
 * held in galleryCameraImageUri and kept across recreation through the saved state. On the next
 * onResume a retained ImageWorkerFragment scales it, and the result path goes to the presenter on
 * the UI thread. Returning from the edit screen refreshes the presenter, and the back key is
 * routed to it.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.ImageWorkerFragment;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.base.BaseActivity;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.base.BaseView;
import com.melvato.movecoachlib.util.Log;

public class WorkoutSummaryActivity extends BaseActivity {
    private static final String TAG = WorkoutSummaryActivity.class.getSimpleName();
    private static final String ARG_IS_FOR_CURRENT_USER = "ARG_IS_FOR_CURRENT_USER";
    private static final String ARG_WORKOUT_ID = "ARG_WORKOUT_ID";
    private static final String ARG_IS_COMING_FROM_TRACKER = "ARG_IS_COMING_FROM_TRACKER";
    private static final String IMAGE_WORKER_FRAGMENT = "WORKOUT_SUMMARY_IMAGE_WORKER_FRAGMENT";
    private static final String KEY_IMAGE_URI = "KEY_IMAGE_URI";

    private static final int REQUEST_CAMERA = 101;
    private static final int REQUEST_GALLERY = 102;
    private static String TEMP_PHOTO_NAME = "temp_photo_name";
    /**
     * Target size for the scaled photo, a 16:9 frame (2880 / 1620 = 1.78).
     */
    private static final int PHOTO_WIDTH = 2880;
    private static final int PHOTO_HEIGHT = 1620;

    public WorkoutSummaryPresenter presenter;
    private ImageWorkerFragment mImageWorkerFragment;

    private boolean isForCurrentUser = false;
    private boolean isComingFromWorkoutTracker = false;
    private String workoutId = "";

    /**
     * Image waiting to be scaled. launchCamera or a gallery result sets it, and onResume uses and
     * clears it. Null means nothing is waiting.
     */
    private Uri galleryCameraImageUri = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The fields are filled before super.onCreate runs, so any call into presenter() made from
        // there sees the intent values rather than the defaults. A missing workout id key gives
        // null from getString.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            isForCurrentUser = bundle.getBoolean(ARG_IS_FOR_CURRENT_USER);
            workoutId = bundle.getString(ARG_WORKOUT_ID);
            isComingFromWorkoutTracker = bundle.getBoolean(ARG_IS_COMING_FROM_TRACKER);
        }
        super.onCreate(savedInstanceState);

        // The worker is looked up by tag first, so a recreated activity reuses the fragment the
        // manager restored instead of adding a second one.
        mImageWorkerFragment = (ImageWorkerFragment) getSupportFragmentManager().findFragmentByTag(IMAGE_WORKER_FRAGMENT);
        if (mImageWorkerFragment == null) {
            mImageWorkerFragment = new ImageWorkerFragment();
            getSupportFragmentManager().beginTransaction().add(mImageWorkerFragment, IMAGE_WORKER_FRAGMENT).commitAllowingStateLoss();
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Android calls this before onResume, so a restored URI is still scaled after
            // recreation.
            galleryCameraImageUri = savedInstanceState.getParcelable(KEY_IMAGE_URI);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected BasePresenter<? extends BaseView> presenter() {
        presenter = new WorkoutSummaryPresenter(workoutId, isForCurrentUser, isComingFromWorkoutTracker);
        return presenter;
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_workout_summary;
    }

    @Override
    protected int viewId() {
        return R.id.root_workout_summary;
    }

    public void startAddEditWorkout() {
        PPAddEditWorkoutActivity.startActivityForEditWithResult(this, null, workoutId);
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    protected void onResume() {
        if (galleryCameraImageUri != null) {
            Log.i(TAG, "onResume found an image");
            // Android delivers onActivityResult before onResume, so a URI set there is scaled
            // here. The result path is posted to the UI thread before the presenter sees it,
            // whatever thread the worker finishes on.
            mImageWorkerFragment.scale(galleryCameraImageUri, TEMP_PHOTO_NAME, PHOTO_WIDTH, PHOTO_HEIGHT, new ImageWorkerFragment.OnImageWorkerFinished() {
                @Override
                public void onFinished(final String path) {
                    WorkoutSummaryActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            //We pass this off to the presenter to update view
                            onPictureSelected(path);
                        }
                    });
                }
            });
            // Cleared right after the scale starts, so a later resume does not scale the same
            // image again.
            galleryCameraImageUri = null;
        }

        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, hashCode() + " onSaveInstanceState");
        super.onSaveInstanceState(outState);
        // Stored so that a capture whose URI was set in launchCamera survives the activity being
        // recreated while the camera app is in front.
        outState.putParcelable(KEY_IMAGE_URI, galleryCameraImageUri);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        android.util.Log.i(TAG, "requestCode: " + requestCode + "\n resultCode: " + resultCode + "\n data: " + data);

        // Any return from the edit screen, including a cancel, reloads the workout.
        if (requestCode == PPAddEditWorkoutActivity.REQUEST_CODE) {
            presenter.refresh();
        }


        if (requestCode == REQUEST_CAMERA && resultCode == Activity.RESULT_OK) {
            // the image URI was already set in launchCamera
        } else if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
            galleryCameraImageUri = data.getData();
        } else if (requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA) {
            if (requestCode == REQUEST_CAMERA && galleryCameraImageUri != null) {
                getContentResolver().delete(galleryCameraImageUri, null, null);
            }
            galleryCameraImageUri = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera opens when the first requested permission is granted, whatever the request
        // code. A denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            launchCamera();
        }
    }

    public void launchCamera() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "last_workout_photo");
        values.put(MediaStore.Images.Media.DESCRIPTION, "Runcoach workout photo");
        // An empty MediaStore entry is created first, so the camera app has a content URI to write
        // the full image into through EXTRA_OUTPUT.
        galleryCameraImageUri = getContentResolver().insert(
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intentPicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intentPicture.putExtra(MediaStore.EXTRA_OUTPUT, galleryCameraImageUri);

        startActivityForResult(intentPicture, REQUEST_CAMERA);
    }

    public void launchGallery() {
        Intent intentImage = new Intent();
        intentImage.setType("image/*");
        intentImage.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser has no title. Its result comes back under REQUEST_GALLERY and carries the
        // picked image URI in data.
        startActivityForResult(Intent.createChooser(intentImage, null), REQUEST_GALLERY);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so leaving the screen is up to the presenter.
        presenter.onExitClicked();
    }

    public void onPictureSelected(String path) {
        presenter.onPhotoSelected(path);
    }

    /**
     * Entry point for callers. The extras use the same keys that onCreate reads back.
     */
    public static void startWorkoutSummary(Context context, String workoutId, boolean isForCurrentUser, boolean isComingFromWorkoutTracker) {
        Intent i = new Intent(context, WorkoutSummaryActivity.class);
        i.putExtra(ARG_WORKOUT_ID, workoutId);
        i.putExtra(ARG_IS_FOR_CURRENT_USER, isForCurrentUser);
        i.putExtra(ARG_IS_COMING_FROM_TRACKER, isComingFromWorkoutTracker);
        context.startActivity(i);
    }


}
