/*
 * Shows the summary of one workout (distance, time, pace, rating, notes and per-split rows) above
 * a swipeable pager that holds a route map, a photo, or both. The presenter is attached through
 * bind, and the click listeners set up in onFinishInflate call back into it. The view references
 * and listeners are set in onFinishInflate, so the setters work only after inflation, and the
 * click handlers need bind to have run first. Exactly one of the three setup methods builds the
 * pager and records which page holds the map or the photo. The share button, getMap, showPhoto and
 * showDefaultPhoto then read those page indices and the hasMap/hasPhoto flags.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.base.BaseView;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.StageFormatter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * View for WorkoutSummary UI
 * This view contains a map and a photo view.
 * This view also contains widgets that display summary of the activity.
 */
public class WorkoutSummaryView extends CoordinatorLayout implements BaseView {

    private static final String TAG = WorkoutSummaryView.class.getSimpleName();
    /**
     * Set only by bind. Every click handler, dialog callback and removePhoto calls into it, so
     * bind must run before any user interaction reaches this view.
     */
    private WorkoutSummaryPresenter presenter;

    private TextView distance;
    private TextView distanceLabel;
    private TextView time;
    private TextView timeLabel;
    private TextView pace;
    private TextView paceLabel;
    /**
     * Container that showLoading and hideLoading toggle between VISIBLE and GONE. Share actions
     * and photo changes show it, and the photo and error callbacks hide it again.
     */
    private View loading;
    private View loadingIcon;
    private TextView editButton;
    private SupportMapFragment mapFragment;

    private TextView sadRating;
    private TextView mehRating;
    private TextView happyRating;
    private TextView notes;
    private TextView notesLabel;

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TextView toolbarDoneText;

    private View ratingLabel;
    private LinearLayout events;
    private View eventsDivider;

    /**
     * Recovered from the fragment manager in onFinishInflate, but the setup methods that include a
     * picture page always replace it with a fresh instance.
     */
    private WorkoutSummaryPictureFragment workoutSummaryPictureFragment;
    /**
     * Rebuilt by each setup method. getMap, showPhoto and showDefaultPhoto look their fragments up
     * through it, so it must exist before they are called.
     */
    private WorkoutSummaryPagerAdapter adapter;
    private CirclePageIndicator cpi;
    private View cpiBackground; // Background behind the CPI

    private ViewPager viewPager;
    private ImageView photoButton;
    private ImageView shareButton;
    /**
     * Pager positions of the map and photo pages, with -1 meaning the page is absent. With both
     * pages the map is at 0 and the photo at 1; with only one page that page is at 0.
     */
    private int mapIndex = -1;
    private int pictureIndex = -1;

    /**
     * Read by the share button to decide which share actions are offered. hasPhoto is also updated
     * later by showPhoto (true) and showDefaultPhoto (false).
     */
    private boolean hasMap = false;
    private boolean hasPhoto = false;

    public WorkoutSummaryView(Context context) {
        super(context);
    }

    public WorkoutSummaryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkoutSummaryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The cast means this view works only with a WorkoutSummaryPresenter; any other BasePresenter
     * fails here with a ClassCastException.
     */
    @Override
    public void bind(BasePresenter p) {
        presenter = (WorkoutSummaryPresenter) p;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // In the layout editor there is no hosting AppCompatActivity and no presenter, so all
        // lookups, casts and listener wiring are skipped there.
        if (!isInEditMode()) {
            distance = (TextView) findViewById(R.id.distance);
            distanceLabel = (TextView) findViewById(R.id.distance_label);
            time = (TextView) findViewById(R.id.time);
            timeLabel = (TextView) findViewById(R.id.time_label);
            pace = (TextView) findViewById(R.id.pace);
            paceLabel = (TextView) findViewById(R.id.pace_label);

            events = (LinearLayout) findViewById(R.id.event_list_container);
            eventsDivider = findViewById(R.id.event_list_divider);

            ratingLabel = findViewById(R.id.rating_label);
            sadRating = (TextView) findViewById(R.id.sad_rating);
            mehRating = (TextView) findViewById(R.id.meh_rating);
            happyRating = (TextView) findViewById(R.id.happy_rating);
            notes = (TextView) findViewById(R.id.notes);
            notesLabel = (TextView) findViewById(R.id.notes_label);
            loading = findViewById(R.id.loading);
            loadingIcon = findViewById(R.id.loading_icon);

            viewPager = (ViewPager) findViewById(R.id.view_pager);
            cpi = (CirclePageIndicator) findViewById(R.id.cpi);
            cpiBackground = findViewById(R.id.cpi_background);

            photoButton = (ImageView) findViewById(R.id.photo_button);
            // Opens the presenter's photo picker flow. The presenter decides whether to come back
            // through promptPhotoPicker and with which options.
            photoButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    presenter.promptPhotoPicker();
                }
            });

            shareButton = (ImageView) findViewById(R.id.share_button);
            shareButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The share action depends on what the pager shows. With both a map and a
                    // photo the user picks from a list; with only one of them that one is shared
                    // directly; with neither, the presenter's no-map, no-photo share runs.
                    if (hasMap && hasPhoto) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        // The adapter's positions match the string array: 0 is the map, 1 the
                        // photo, 2 both. Any other index only dismisses the dialog.
                        builder.setAdapter(new ArrayAdapter<>(getContext(), R.layout.share_list_item, new String[]{"Share Map", "Share Photo", "Share Both"}),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        switch (which) {
                                            case 0:
                                                showLoading();
                                                presenter.shareWorkout((AppCompatActivity) getContext());
                                                break;
                                            case 1:
                                                showLoading();
                                                presenter.sharePhoto((AppCompatActivity) getContext());
                                                break;
                                            case 2:
                                                showLoading();
                                                presenter.shareWorkoutAndPhoto((AppCompatActivity) getContext());
                                                break;
                                            default:
                                                break;
                                        }
                                        dialog.dismiss();
                                    }
                                });
                        final AlertDialog dialog = builder.create();

                        // The window size is set after show, because the dialog's window is laid
                        // out when it is shown.
                        dialog.show();

                        // Converts 300 dp into pixels for the current screen. On a display with
                        // density 2.0 this gives 600 px, while the height wraps the list content.
                        int px = (int) TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics());
                        dialog.getWindow().setLayout(px, LayoutParams.WRAP_CONTENT);
                    } else if (hasMap && !hasPhoto) {
                        showLoading();
                        presenter.shareWorkout((AppCompatActivity) getContext());
                    } else if (hasPhoto && !hasMap) {
                        showLoading();
                        presenter.sharePhoto((AppCompatActivity) getContext());
                    } else {
                        showLoading();
                        presenter.shareWithNoMapNoPhoto((AppCompatActivity) getContext());
                    }
                }
            });

            // The host Activity must be a WorkoutSummaryActivity, because the cast here and in the
            // photo picker assumes it.
            editButton = (TextView) findViewById(R.id.edit_button);
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((WorkoutSummaryActivity) getContext()).startAddEditWorkout();
                }
            });

            // Installs the toolbar as the Activity's action bar and hides the built-in title,
            // because the custom toolbarTitle TextView shows the title instead.
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
            ActionBar actionBar = ((AppCompatActivity) getContext()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
            }
            toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            toolbarDoneText = (TextView) toolbar.findViewById(R.id.toolbar_done_text);
            // doneButtonClickListener is a field initializer, so it already exists when inflation
            // finishes and can be attached here.
            toolbarDoneText.setOnClickListener(doneButtonClickListener);

            FontManager.setTypeface(distance, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(distanceLabel, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(time, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(timeLabel, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(pace, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(paceLabel, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(ratingLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(notesLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(notes, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(editButton, FontManager.FONTAWESOME);
            FontManager.setTypeface(toolbarTitle, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(toolbarDoneText, FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(sadRating, FontManager.FONTAWESOME);
            FontManager.setTypeface(mehRating, FontManager.FONTAWESOME);
            FontManager.setTypeface(happyRating, FontManager.FONTAWESOME);

            // Picks up map and picture fragments that the fragment manager already holds, for
            // example after the Activity is recreated. The setup methods then reuse the found map
            // fragment instead of creating a second one.
            if (((AppCompatActivity) getContext()).getSupportFragmentManager().getFragments() != null) {
                for (Fragment f : ((AppCompatActivity) getContext()).getSupportFragmentManager().getFragments()) {
                    if (f instanceof WorkoutSummaryPictureFragment)
                        workoutSummaryPictureFragment = (WorkoutSummaryPictureFragment) f;

                    if (f instanceof SupportMapFragment)
                        mapFragment = (SupportMapFragment) f;
                }
            }
        }
    }

    /**
     * Lists photo actions with the delete entry included or left out. Position 0 launches the
     * camera, 1 launches the gallery, and 2 removes the photo, which can only be chosen when the
     * delete entry is listed.
     */
    public void promptPhotoPicker(boolean showDeletePhoto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.edit_profile_photo_dialog_title)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setItems(showDeletePhoto ? R.array.workout_summary_photo_options : R.array.workout_summary_photo_options_no_delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The camera opens only when storage permission is already held. Otherwise
                        // isStoragePermissionGranted asks for it and this tap does nothing more,
                        // so the user has to pick the option again.
                        if (which == 0) {
                            // Launch Camera
                            if (isStoragePermissionGranted()) {
                                ((WorkoutSummaryActivity) getContext()).launchCamera();
                            }
                        } else if (which == 1) {
                            // Launch Gallery
                            ((WorkoutSummaryActivity) getContext()).launchGallery();
                        } else if (which == 2) {
                            // Remove Photo
                            removePhoto();
                        }
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void removePhoto() {
        presenter.onPictureRemovedSelected();
    }

    /**
     * Returns whether external storage can be written now. On API 23 and above a missing
     * permission triggers a runtime request with request code 1 and returns false straight away,
     * without waiting for the user's answer.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ((AppCompatActivity) getContext())
                        .requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    public void showLoading() {
        // Show loading spinner
        loading.setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        // Hide loading spinner
        loading.setVisibility(View.GONE);
    }

    /**
     * Maps true to VISIBLE and false to GONE, so a hidden share button takes up no layout space.
     * setEditButtonVisibility below does the same for the edit button.
     */
    public void setShareButtonVisibility(boolean visibility) {
        shareButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    public void setEditButtonVisibility(boolean visibility) {
        editButton.setVisibility(visibility ? View.VISIBLE : View.GONE);
    }

    /**
     * Builds a two-page pager with the route map first and the photo second. The photo page is
     * always added, even when photoPath is empty; hasPhoto only records whether a real photo path
     * was given.
     */
    public void setupMapAndPictureViews(final ArrayList<Location> path, String photoPath, final boolean allowPhotoChange) {
        hasMap = true;
        hasPhoto = !TextUtils.isEmpty(photoPath);
        mapIndex = 0;
        pictureIndex = 1;

        // Uses the bare VISIBLE and GONE constants inherited from View. Without photo change the
        // picker button is removed from layout.
        photoButton.setVisibility(allowPhotoChange ? VISIBLE : GONE);
        // Keeps a map fragment found in onFinishInflate. A new one is created only when none
        // exists.
        if (mapFragment == null)
            mapFragment = new SupportMapFragment();
        workoutSummaryPictureFragment = WorkoutSummaryPictureFragment.newInstance(photoPath, allowPhotoChange);
        adapter = new WorkoutSummaryPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager());
        adapter.addFragment(mapFragment);
        adapter.addFragment(workoutSummaryPictureFragment);
        // The indicator is attached after the adapter is set, so it counts two pages and draws two
        // dots.
        viewPager.setAdapter(adapter);
        cpi.setViewPager(viewPager);

        // Map drawing waits for the first global layout, so the pager's width and height are
        // measured values rather than zero.
        ViewTreeObserver viewTreeObserver = viewPager.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed as its first step, so the path is drawn once and not again on every
                    // later layout pass.
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final int viewWidth = viewPager.getWidth();
                    final int viewHeight = viewPager.getHeight();

                    // Two steps of waiting happen here: getMapAsync hands over the GoogleMap
                    // object, and the loaded callback fires once the map has finished rendering.
                    // Only then is the path drawn.
                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                                @Override
                                public void onMapLoaded() {
                                    // Turns off all map gestures, so the thumbnail stays fixed on
                                    // the route framing and a tap reaches the click listener
                                    // below.
                                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                                    googleMap.getUiSettings().setAllGesturesEnabled(false);

                                    // Receives the pager's measured pixel size along with the
                                    // route, which is presumably used to fit the path into the
                                    // visible area.
                                    App.drawMapPath(googleMap, path, viewWidth, viewHeight);

                                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                                        @Override
                                        public void onMapClick(LatLng latLng) {
                                            // The route goes to the fullscreen map through the
                                            // WorkoutPath singleton, not through intent extras. It
                                            // is stored just before that screen starts, so it is
                                            // the latest path.
                                            WorkoutPath.getInstance().setWorkoutPath(path);
                                            FullscreenWorkoutMap.startActivity(getContext());
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Same map setup and drawing sequence as setupMapAndPictureViews, but with a single page.
     * pictureIndex is -1, so calls that look up the photo page should not follow this setup.
     */
    public void setupMapViewWithoutPicture(final ArrayList<Location> path) {
        hasMap = true;
        hasPhoto = false;
        mapIndex = 0;
        pictureIndex = -1;

        photoButton.setVisibility(GONE);
        if (mapFragment == null)
            mapFragment = new SupportMapFragment();
        adapter = new WorkoutSummaryPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager());
        adapter.addFragment(mapFragment);

        viewPager.setAdapter(adapter);
        cpi.setViewPager(viewPager);
        // With one page a dot indicator would carry no information, so it and its background are
        // removed from layout.
        cpi.setVisibility(GONE);
        cpiBackground.setVisibility(GONE);

        ViewTreeObserver viewTreeObserver = viewPager.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    final int viewWidth = viewPager.getWidth();
                    final int viewHeight = viewPager.getHeight();

                    mapFragment.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(final GoogleMap googleMap) {
                            googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                                @Override
                                public void onMapLoaded() {
                                    googleMap.getUiSettings().setScrollGesturesEnabled(false);
                                    googleMap.getUiSettings().setAllGesturesEnabled(false);

                                    App.drawMapPath(googleMap, path, viewWidth, viewHeight);

                                    googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                                        @Override
                                        public void onMapClick(LatLng latLng) {
                                            WorkoutPath.getInstance().setWorkoutPath(path);
                                            FullscreenWorkoutMap.startActivity(getContext());
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
        }
    }

    /**
     * Single-page pager holding only the photo at index 0. hasMap is false, so the share button
     * offers only the photo path or the no-map path.
     */
    public void setupPictureViewWithoutMap(String photoPath, boolean allowPhotoChange) {
        hasMap = false;
        hasPhoto = !TextUtils.isEmpty(photoPath);
        mapIndex = -1;
        pictureIndex = 0;

        photoButton.setVisibility(allowPhotoChange ? VISIBLE : GONE);
        workoutSummaryPictureFragment = WorkoutSummaryPictureFragment.newInstance(photoPath, allowPhotoChange);
        adapter = new WorkoutSummaryPagerAdapter(((AppCompatActivity) getContext()).getSupportFragmentManager());
        adapter.addFragment(workoutSummaryPictureFragment);

        viewPager.setAdapter(adapter);
        cpi.setViewPager(viewPager);
        cpi.setVisibility(GONE);
        cpiBackground.setVisibility(GONE);
    }

    /**
     * Builds one row per event in list order, showing its formatted title and pace. Rows whose
     * pace is close to the target are colored green. An empty list simply leaves the container
     * empty.
     */
    public void showSplits(ArrayList<WorkoutEvent> workoutEvents) {
        // A refresh shows the splits again, so the earlier rows go first.
        events.removeAllViews();
        for (int i = 0; i < workoutEvents.size(); i++) {
            // Inflated with attachToRoot false, so the container's layout params apply, and then
            // added explicitly at the end of the loop.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.fragment_ppworkoutevent, events, false);
            WorkoutEvent workoutEvent = workoutEvents.get(i);
            ((TextView) view.findViewById(R.id.distance_text)).setText(StageFormatter.getTitle(workoutEvent));
            ((TextView) view.findViewById(R.id.pace_text)).setText(StageFormatter.getPace(workoutEvent));

            // Applied to the whole row view, so the font is set once on the row rather than on
            // each TextView.
            FontManager.setTypeface(view, FontManager.OPENSANS_SEMIBOLD);

            // Only split and interval events are checked against a target. Events of any other
            // type always keep the default color.
            boolean onTarget = false;

            if (workoutEvent.type() == WorkoutEvent.EventType.SplitEvent) {
                Log.i(TAG, "Target Pace" + workoutEvent.targetPace());
                // A pace is on target when it is within 10% of the target, with the upper bound
                // not included. For example, with a target of 300, a pace of 320 differs by 20,
                // which is less than 30, so it is on target. A pace of 330 differs by exactly 30,
                // so it is not.
                onTarget = Math.abs(workoutEvent.pace() - workoutEvent.targetPace()) < workoutEvent.targetPace() * .1;
            } else if (workoutEvent.type() == WorkoutEvent.EventType.IntervalEvent) {
                Log.i(TAG, "Target Pace" + workoutEvent.targetPace());
                onTarget = Math.abs(workoutEvent.pace() - workoutEvent.targetPace()) < workoutEvent.targetPace() * .1;
            }

            if (onTarget) {
                ((TextView) view.findViewById(R.id.distance_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.runcoach_green));
                ((TextView) view.findViewById(R.id.pace_text)).setTextColor(ContextCompat.getColor(getContext(), R.color.runcoach_green));
            }
            // Hides the divider under the last row only. INVISIBLE keeps the space the divider
            // takes up, so every row stays the same height.
            if (i == workoutEvents.size() - 1) {
                view.findViewById(R.id.horizontal_divider).setVisibility(INVISIBLE);
            }
            events.addView(view);
        }
    }

    /**
     * Removes both the split list and its divider from layout. A later showSplits call does not
     * make them visible again.
     */
    public void hideSplits() {
        events.setVisibility(GONE);
        eventsDivider.setVisibility(GONE);
    }

    public void setDistance(String distance, String unit) {
        this.distance.setText(distance);
        distanceLabel.setText(unit);
    }

    public void setTime(String time) {
        this.time.setText(time);
    }

    public void setPace(String pace, String units) {
        this.pace.setText(pace);
        paceLabel.setText(units);
    }

    /**
     * Highlights one of the three faces. A rating of 0 leaves all colors unchanged. Any other
     * value first grays all three faces, then highlights sad for 1, meh for 2 and happy for
     * anything else, such as 3 or 2.5.
     */
    public void setRating(double rating) {
        if (rating != 0) {
            sadRating.setTextColor(Color.parseColor("#999999"));
            happyRating.setTextColor(Color.parseColor("#999999"));
            mehRating.setTextColor(Color.parseColor("#999999"));
            if (rating == 1) {
                sadRating.setTextColor(getContext().getResources().getColor(R.color.summary_rating));
            } else if (rating == 2) {
                mehRating.setTextColor(getContext().getResources().getColor(R.color.summary_rating));
            } else {
                happyRating.setTextColor(getContext().getResources().getColor(R.color.summary_rating));
            }
        }
    }

    public void setNotes(String notes) {
        this.notes.setText(notes);
    }

    /**
     * Colors for the notes text. The presenter chooses between them, for example to tell a
     * placeholder apart from real notes.
     */
    public void setNotesColorGray() {
        notes.setTextColor(getResources().getColor(R.color.runcoach_mid_light_gray));
    }

    public void setNotesColorBlack() {
        notes.setTextColor(getResources().getColor(R.color.runcoach_dark_gray));
    }

    public void setTitle(String title) {
        toolbarTitle.setText(title);
    }

    /**
     * Returns false without doing anything when no map page exists. Otherwise it asks the adapter
     * for the fragment at mapIndex and hands the callback to getMapAsync, returning true.
     */
    public boolean getMap(OnMapReadyCallback callback) {
        if (mapIndex == -1) {
            return false;
        } else {
            ((SupportMapFragment) adapter.instantiateItem(null, mapIndex)).getMapAsync(callback);
            return true;
        }
    }

    /**
     * Hides the loading container and puts the image into the picture page found at pictureIndex.
     * This requires a setup method that included a photo page. It then marks a photo as present,
     * so the share button offers photo sharing.
     */
    public void showPhoto(String photoUrl) {
        hideLoading();
        ((WorkoutSummaryPictureFragment) adapter.instantiateItem(null, pictureIndex)).setPhoto(photoUrl);
        hasPhoto = true;
    }

    /**
     * Resets the picture page to its default image and clears hasPhoto, so sharing goes back to
     * map-only or no-photo behaviour.
     */
    public void showDefaultPhoto() {
        hideLoading();
        ((WorkoutSummaryPictureFragment) adapter.instantiateItem(null, pictureIndex)).setDefaultPhoto();
        hasPhoto = false;
    }

    /**
     * Reverts the picture page to the default image through showDefaultPhoto, which also hides the
     * loading container, and then reports the failure.
     */
    public void showPhotoUploadError() {
        showDefaultPhoto();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error Uploading Image").setMessage("Network error. Please try again later.")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Hides the loading container and shows a dialog; the photo shown on screen is left unchanged.
     */
    public void showDeletePhotoError() {
        hideLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error Deleting Image").setMessage("Network error. Please try again later.")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Like the other error dialogs, it only hides the loading container and informs the user. The
     * screen stays open.
     */
    public void showDeleteWorkoutError() {
        hideLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error Deleting Activity").setMessage("Network error. Please try again later.")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The dialog returns the chosen rating and notes through its callback, and the presenter's
     * onDetailsEdited receives them together with the Activity.
     */
    public void showEditDetailsDialog() {
        SummaryEditDialog d = new SummaryEditDialog(getContext());
        d.setCallback(new SummaryEditDialog.Callback() {
            @Override
            public void onSave(int rating, String notes) {
                presenter.onDetailsEdited(rating, notes, (AppCompatActivity) getContext());
            }
        });
        d.show();
        // Clears these window flags after show so the dialog's window can take focus and use the
        // soft keyboard.
        d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    public void showEditWorkoutError() {
        hideLoading();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Error Saving Workout Information").setMessage("Please try again later.")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Both this and navigateToHomeScreen just finish the hosting Activity. The user returns to
     * whatever screen lies below it in the back stack.
     */
    public void handleError() {
        ((AppCompatActivity) getContext()).finish();
    }

    public void navigateToHomeScreen() {
        ((AppCompatActivity) getContext()).finish();
    }

    /**
     * Deleting happens only through the Delete button, which hands the request to the presenter.
     * Cancel or a back press only close the dialog.
     */
    public void promptDeleteWorkout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Delete Activity?")
                .setMessage("Are you sure you want to delete this activity? This action cannot be undone.")
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                })
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        presenter.deleteWorkout();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Public field created while the object is constructed, before onFinishInflate attaches it to
     * the toolbar's done text.
     */
    public OnClickListener doneButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Close the summary screen
            ((AppCompatActivity) getContext()).finish();
        }
    };

    /**
     * Pager adapter holding a fixed list of fragments.
     */
    static class WorkoutSummaryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fixed list in the order fragments were added, which is the order of the pager pages.
         * Positions match mapIndex and pictureIndex.
         */
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public WorkoutSummaryPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the existing fragment at that position instead of creating a new one. A map
         * fragment recovered from the fragment manager is therefore reused as it is.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Must be called before the adapter is given to the ViewPager. The setup methods add every
         * page first and then call setAdapter.
         */
        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }
}
