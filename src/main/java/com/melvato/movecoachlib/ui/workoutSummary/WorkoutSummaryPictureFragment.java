/*
 * Shows the workout photo, or a placeholder drawable, with a capture prompt that appears only when
 * photo changes are allowed. The photo path and the flag come from the arguments built by
 * newInstance, and a path saved in the instance state takes precedence. onCreateView and onResume
 * both redraw from photoUri. The owner can call update to change the fields and let the next
 * resume apply them, or call setPhoto to load a path at once.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

public class WorkoutSummaryPictureFragment extends PPBaseFragment {

    public static final String ARG_ALLOW_PHOTO_CHANGE = "arg_allow_photo_change";
    public static final String ARG_PHOTO_URI = "arg_photo_uri";
    private static final String KEY_PHOTO_URI = "KEY_PHOTO_URI";
    private static final String TAG = "WorkoutSummaryPictureFragment";

    private ImageView photo;
    private TextView photoText;
    private boolean allowPhotoChange;
    private String photoUri;

    public WorkoutSummaryPictureFragment() {
    }

    public static WorkoutSummaryPictureFragment newInstance(String photoUri, boolean allowPhotoChange) {
        Log.i(TAG, "newInstance");
        WorkoutSummaryPictureFragment fragment = new WorkoutSummaryPictureFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_PHOTO_CHANGE, allowPhotoChange);
        args.putString(ARG_PHOTO_URI, photoUri);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, hashCode() + " onCreate");
        // getArguments is read without a null check, so the fragment must be built with
        // newInstance.
        allowPhotoChange = getArguments().getBoolean(ARG_ALLOW_PHOTO_CHANGE, false);
        photoUri = getArguments().getString(ARG_PHOTO_URI, "");

        if (savedInstanceState != null) {
            // The saved path wins over the argument, so a photo set after creation survives
            // recreation.
            photoUri = savedInstanceState.getString(KEY_PHOTO_URI, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, hashCode() + " onCreateView");
        Log.i(TAG, hashCode() + " savedInstanceState is null: " + (savedInstanceState == null));
        View view = inflater.inflate(R.layout.fragment_workout_summary_picture, container, false);
        photo = (ImageView) view.findViewById(R.id.workout_image);
        photoText = (TextView) view.findViewById(R.id.capture_photo_text);
        photoText.setVisibility(allowPhotoChange ? View.VISIBLE : View.GONE);
        FontManager.setTypeface(photoText, FontManager.OPENSANS_SEMIBOLD);

        if (photoUri != null && !photoUri.isEmpty()) {
            setPhoto(photoUri);
        }

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_PHOTO_URI, photoUri);
    }

    /**
     * Needs the views from onCreateView. Skipping both Glide caches means a file rewritten under
     * the same path is read again rather than shown stale. A failed load shows the placeholder.
     */
    public void setPhoto(final String path) {
        Log.i(TAG, "setPhoto called");
        photoText.setVisibility(View.GONE);
        photoUri = path;
        Glide.with(this)
            .load(path)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .error(R.drawable.workout_summary_photo)
            .into(photo);
    }

    @Override
    public void onResume() {
        super.onResume();
        photoText.setVisibility(allowPhotoChange ? View.VISIBLE : View.GONE);
        if (photoUri != null && !photoUri.isEmpty()) {
            setPhoto(photoUri);
        } else {
            setDefaultPhoto();
        }
    }

    /**
     * Only stores the values. Nothing on screen changes until onResume or an explicit setPhoto
     * call.
     */
    public void update(String path, boolean allowPhotoChange) {
        this.allowPhotoChange = allowPhotoChange;
        this.photoUri = path;
    }

    public void setDefaultPhoto() {
        // The prompt is only turned on here, never off. onResume sets its visibility from
        // allowPhotoChange before calling this.
        if (allowPhotoChange) {
            photoText.setVisibility(View.VISIBLE);
        }
        // Emptying the path makes later resumes keep the placeholder.
        photoUri = "";
        photo.setImageDrawable(getResources().getDrawable(R.drawable.workout_summary_photo));
    }
}
