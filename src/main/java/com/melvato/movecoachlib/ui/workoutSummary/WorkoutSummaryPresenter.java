/*
 * Presenter for a completed-workout summary screen. It fetches the workout by id on an IO thread,
 * stores it in the local repository, and pushes the formatted date, distance, time, pace, splits,
 * rating, notes and map/photo layout into the attached view. It also handles photo upload and
 * removal, workout deletion and rating/notes edits, each as an RxJava subscription held in one
 * CompositeSubscription that onDestroy releases. The share methods load the photo with Glide
 * and/or snapshot the map, draw a stat overlay and logo onto each bitmap, write PNG files off the
 * main thread and pass the paths to App's share helpers. onSave and onRestore carry the workout id
 * and flags across recreation, so onViewReady can rebuild the view from the repository instead of
 * refetching.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.CompletedWorkoutSummary;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.DeleteWorkoutPhoto;
import com.melvato.movecoachlib.repository.DeleteWorkoutThenSyncWorkouts;
import com.melvato.movecoachlib.repository.FetchWorkoutById;
import com.melvato.movecoachlib.repository.UploadWorkout;
import com.melvato.movecoachlib.repository.UploadWorkoutPhoto;
import com.melvato.movecoachlib.ui.ImageWorkerFragment;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.io.File;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.concurrent.Callable;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class WorkoutSummaryPresenter
    extends BasePresenter<WorkoutSummaryView>
{
    private static final String TAG = WorkoutSummaryPresenter.class.getSimpleName();
    private static final String ARG_WORKOUT = "ARG_WORKOUT";
    private static final String ARG_ALLOW_PHOTO_CHANGE = "ARG_ALLOW_PHOTO_CHANGE";
    private static final String ARG_FIRST_LAUNCH = "ARG_FIRST_LAUNCH";
    private static final String ARG_SHOW_DELETE_PHOTO_OPTION = "ARG_SHOW_DELETE_PHOTO_OPTION";
    /**
     * Fixed file names passed to storeImage, one per image kind, so the map and photo files
     * written for one combined share do not share a name.
     */
    private static final String MAP_FILENAME = "workout_map";
    private static final String PHOTO_FILENAME = "workout_photo";
    /**
     * Set only by a successful fetch or by onRestore. setupView, the share methods and
     * onDetailsEdited dereference it without a null check, so one of those must have run first.
     */
    private CompletedWorkout completedWorkout = null;
    /**
     * Keys the fetch, photo upload, photo delete and workout delete requests. A null or empty id
     * makes onViewReady report an error instead of loading.
     */
    private String workoutId = null;
    /**
     * Drives the share and edit button visibility, the choice between map and picture layouts in
     * setupView, and whether empty notes show an edit hint.
     */
    private boolean isForCurrentUser = true;
    /**
     * Read only inside the first successful load, where it opens the edit-details dialog.
     */
    private boolean isComingFromWorkoutTracker = false;
    /**
     * Stays true until setupView first runs. It is saved in the bundle, so a presenter recreated
     * before its first load completes fetches again.
     */
    private boolean isFirstLaunch = true;
    /**
     * Set only by onRestore and cleared in onDestroy. It tells onViewReady to rebuild the view
     * from the restored workout without a network call.
     */
    private boolean wasReCreated = false;
    /**
     * Passed to the photo picker to decide whether a delete option appears. It is set from the
     * loaded photo URI, becomes true after an upload and becomes false after a delete.
     */
    private boolean showDeletePhoto;

    private UploadWorkout uploadWorkout = new UploadWorkout();
    private DeleteWorkoutThenSyncWorkouts deleteWorkoutThenSyncWorkouts = new DeleteWorkoutThenSyncWorkouts();
    private UploadWorkoutPhoto uploadWorkoutPhoto = new UploadWorkoutPhoto();
    private DeleteWorkoutPhoto deleteWorkoutPhoto = new DeleteWorkoutPhoto();
    /**
     * Holds every fetch, upload and delete subscription so onDestroy can cancel them together. In
     * RxJava 1, once this composite is unsubscribed, any subscription added to it later is
     * unsubscribed at once.
     */
    private CompositeSubscription workoutSubscription = new CompositeSubscription();
    private FetchWorkoutById fetchWorkoutById = new FetchWorkoutById();

    public WorkoutSummaryPresenter(String workoutId, boolean isForCurrentUser, boolean isComingFromWorkoutTracker)
    {
        this.workoutId = workoutId;
        this.isForCurrentUser = isForCurrentUser;
        this.isComingFromWorkoutTracker = isComingFromWorkoutTracker;
    }

    @Override
    protected void onViewReady()
    {
        super.onViewReady();
        // Three cases are handled. With no id the view shows an error. On a first launch the view
        // shows loading and the workout is fetched. After recreation the restored workout is
        // redrawn. A view reattached to the same, already loaded presenter matches none of these
        // branches, so nothing is redrawn.
        if (workoutId == null || workoutId.isEmpty())
        {
            if (getView() != null)
            {
                getView().handleError();
            }
        }
        else if (isFirstLaunch)
        {
            // first launch, load the workout
            if (getView() != null)
                getView().showLoading();
            loadWorkoutAndSetView();
        }
        else if (wasReCreated)
        {
            setupView();
        }
    }

    public void loadWorkoutAndSetView()
    {
        // The fetch runs on the IO scheduler and the callbacks run on the main thread, so the view
        // may be touched directly inside them.
        workoutSubscription.add(fetchWorkoutById.execute(workoutId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<CompletedWorkoutSummary>()
            {
                @Override
                public void call(CompletedWorkoutSummary completedWorkoutSummary)
                {
                    // The summary is converted to the model and stored with upload state SUCCESS,
                    // so the local copy matches the server. onRestore later reads this stored copy
                    // back by id.
                    completedWorkout = CompletedWorkout.createFromSummary(completedWorkoutSummary);

                    CompletedWorkoutRepository wr = new CompletedWorkoutRepository();
                    wr.storeCompletedWorkout(completedWorkout, CompletedWorkoutRepository.UploadState.SUCCESS);

                    // The delete option is offered only when the photo URI is non-null and
                    // non-empty.
                    showDeletePhoto = completedWorkout.getmPhotoUri() != null
                        && !completedWorkout.getmPhotoUri().isEmpty();

                    // isFirstLaunch is still true here because setupView, which clears it, runs
                    // afterwards. Because of that order, the dialog opens only on the initial load
                    // from the tracker and never on refresh.
                    if (isFirstLaunch && isComingFromWorkoutTracker)
                    {
                        if (getView() != null)
                            getView().showEditDetailsDialog();
                    }

                    setupView();
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable)
                {
                    // A failed fetch routes to handleError. On the first launch, the loading state
                    // started in onViewReady is not hidden on this path.
                    if(throwable != null)
                        throwable.printStackTrace();
                    if (getView() != null)
                        getView().handleError();
                }
            })
        );
    }

    /**
     * Repeats the fetch and redraw. isFirstLaunch is already false by then, so the edit-details
     * dialog does not reopen.
     */
    public void refresh()
    {
        loadWorkoutAndSetView();
    }


    /**
     * Requires completedWorkout to be non-null. The flag is cleared first, so a later onSave
     * records that the first load is done.
     */
    private void setupView()
    {
        isFirstLaunch = false;

        if (getView() != null)
        {
            getView().setShareButtonVisibility(isForCurrentUser);
            getView().setEditButtonVisibility(isForCurrentUser);
        }

        // Layout choice. For the owner, a workout with GPS shows map and picture, and one without
        // GPS shows the picture view only, even when the photo URI is empty. For others, GPS plus
        // photo shows both, GPS alone shows the map only, and no GPS shows the picture view.
        if (isForCurrentUser)
        {
            if (!completedWorkout.hasGps())
            {
                if (getView() != null)
                    getView().setupPictureViewWithoutMap(completedWorkout.getmPhotoUri(), isForCurrentUser);
            }
            else
            {
                if (getView() != null)
                    getView().setupMapAndPictureViews(completedWorkout.workoutPath(), completedWorkout.getmPhotoUri(), isForCurrentUser);
            }
        }
        else // not for current user
        {
            if (completedWorkout.hasGps())
            {
                if (completedWorkout.hasPhoto())
                {
                    if (getView() != null)
                        getView().setupMapAndPictureViews(completedWorkout.workoutPath(), completedWorkout.getmPhotoUri(), isForCurrentUser);
                }
                else
                {
                    if (getView() != null)
                        getView().setupMapViewWithoutPicture(completedWorkout.workoutPath());
                }
            }
            else
            {
                if (getView() != null)
                    getView().setupPictureViewWithoutMap(completedWorkout.getmPhotoUri(), isForCurrentUser);
            }
        }

        //Format the completion date
        final DateTime dt = DateTime.parse(completedWorkout.dateCompleted(), App.dateTimeFormatter);
        // Parsed with the app-wide formatter, then rendered as a full month name, an unpadded day
        // and a four-digit year.
        String date = dt.toString(DateTimeFormat.forPattern("MMMM d, yyyy"));

        if (getView() != null)
            getView().setTitle(date);

        //Split distance into value and units
        String[] distanceArray = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, MeasureUtils.Format.Long, MeasureUtils.Format.Long, false, completedWorkout.totalDistance()).split("\\s+");

        if (distanceArray.length == 2)
        {
            if (getView() != null)
                getView().setDistance(distanceArray[0], distanceArray[1]);
        }


        if (getView() != null)
        {
            String time = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, completedWorkout.totalSeconds(), false);
            // A duration rendered as "0" is shown as "0:00".
            if (time.equalsIgnoreCase("0"))
                time = "0:00";
            getView().setTime(time);
        }

        // The same pace helpers feed the share overlay. An empty pace, which happens for zero or
        // out-of-range values, is shown as "0:00".
        String pace = getPaceOverlayText(completedWorkout);
        String paceUnits = getPaceUnitsOverlayText(completedWorkout);

        if (getView() != null)
            getView().setPace(pace.isEmpty() ? "0:00" : pace, paceUnits);

        // With no split results the splits section is hidden rather than shown empty.
        if (!completedWorkout.resultHistory().isEmpty())
        {
            if (getView() != null)
                getView().showSplits(completedWorkout.resultHistory());
        }
        else
        {
            if (getView() != null)
                getView().hideSplits();
        }

        if (getView() != null)
            getView().setRating(completedWorkout.rating());

        // Empty notes show a gray hint to the owner and a blank to other users. Stored notes equal
        // to the text "null" in any letter case are shown as blank.
        if (completedWorkout.notes().isEmpty())
        {
            if (isForCurrentUser)
            {
                if (getView() != null)
                {
                    getView().setNotesColorGray();
                    getView().setNotes("Edit workout to add notes.");
                }
            }
            else
            {
                if (getView() != null)
                    getView().setNotes("");
            }
        }
        else
        {
            if (getView() != null)
            {
                getView().setNotesColorBlack();
                getView().setNotes(completedWorkout.notes().equalsIgnoreCase("null") ? "" : completedWorkout.notes());
            }
        }

        // Loading is hidden only after every field has been pushed to the view.
        if (getView() != null)
            getView().hideLoading();
    }

    public void onExitClicked()
    {
        if (getView() != null)
            getView().navigateToHomeScreen();
    }

    /**
     * Only the workout id is saved, not the workout. onRestore reloads the workout from the
     * repository copy written by loadWorkoutAndSetView.
     */
    @Override
    protected void onSave(@NonNull Bundle bundle)
    {
        super.onSave(bundle);
        if (completedWorkout != null)
            bundle.putString(ARG_WORKOUT, completedWorkout.id());
        bundle.putBoolean(ARG_FIRST_LAUNCH, isFirstLaunch);
        bundle.putBoolean(ARG_SHOW_DELETE_PHOTO_OPTION, showDeletePhoto);
    }

    @Override
    protected void onRestore(@NonNull Bundle bundle)
    {
        super.onRestore(bundle);
        // The saved id is parsed with Long.valueOf, so it must be a decimal string or a
        // NumberFormatException is thrown. Setting wasReCreated makes onViewReady call setupView
        // when the first load had already finished.
        if(bundle != null)
        {
            CompletedWorkoutRepository wr = new CompletedWorkoutRepository();
            String savedWorkoutId = bundle.getString(ARG_WORKOUT);
            if (savedWorkoutId != null)
                completedWorkout = wr.getCompletedWorkout(Long.valueOf(savedWorkoutId));
            isFirstLaunch = bundle.getBoolean(ARG_FIRST_LAUNCH);
            showDeletePhoto = bundle.getBoolean(ARG_SHOW_DELETE_PHOTO_OPTION);
            wasReCreated = true;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Pending fetches, uploads and deletes are cancelled here, so their callbacks never run
        // after the presenter is destroyed.
        workoutSubscription.unsubscribe();
        workoutSubscription.clear(); // unsubscribes AND clears all subs
        wasReCreated = false;
        super.onDestroy();
    }

    /**
     * Passes the current delete flag so the picker can offer a delete choice only when a photo
     * exists.
     */
    public void promptPhotoPicker()
    {
        if (getView() != null)
            getView().promptPhotoPicker(showDeletePhoto);
    }

    /**
     * Loading is shown before the path is checked, so a null or empty path hides it again and
     * returns without uploading.
     */
    public void onPhotoSelected(final String photoUri)
    {
        if (getView() != null)
            getView().showLoading();

        if (photoUri == null || photoUri.isEmpty())
        {
            if (getView() != null)
                getView().hideLoading();
            return;
        }

        // execute2 returns a pair. Only its first element is used, as the new photo URI. A null
        // pair counts as a failed upload.
        workoutSubscription.add(uploadWorkoutPhoto.execute2(workoutId, new File(photoUri))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Pair<String, String>>() {
                @Override
                public void call(Pair<String, String> result)
                {
                    if (result != null)
                    {
                        showDeletePhoto = true;
                        // The returned value replaces the model's photo URI, which the share
                        // methods later load with Glide. The view itself displays the local file
                        // path that was selected.
                        completedWorkout.setmPhotoUri(result.first);
                        if (getView() != null)
                            getView().showPhoto(photoUri);
                    }
                    else
                    {
                        if (getView() != null)
                            getView().showPhotoUploadError();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable)
                {
                    if(throwable != null)
                        throwable.printStackTrace();
                    if (getView() != null)
                        getView().showPhotoUploadError();
                }
            })
        );
    }

    public void onPictureRemovedSelected()
    {
        if (getView() != null)
            getView().showLoading();

        // The delete is keyed by the photo id, not the photo URI. The id is read from the server
        // first, because a photo changed since the summary loaded has a new one.
        workoutSubscription.add(fetchWorkoutById.execute(workoutId)
            .flatMap(new Func1<CompletedWorkoutSummary, Observable<Boolean>>() {
                @Override
                public Observable<Boolean> call(CompletedWorkoutSummary summary)
                {
                    return deleteWorkoutPhoto.execute(summary.getImageId());
                }
            })
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Boolean>() {
                @Override
                public void call(Boolean aBoolean) {
                    // On true, the photo URI becomes an empty string and the delete option is
                    // withdrawn. On false or on an error, the delete error is shown and the model
                    // is left unchanged.
                    if (aBoolean)
                    {
                        showDeletePhoto = false;
                        completedWorkout.setmPhotoUri("");
                        if (getView() != null)
                            getView().showDefaultPhoto();
                    }
                    else
                    {
                        if (getView() != null)
                            getView().showDeletePhotoError();
                    }
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable throwable)
                {
                    if(throwable != null)
                        throwable.printStackTrace();
                    if (getView() != null)
                        getView().showDeletePhotoError();
                }
            })
        );
    }

    /**
     * The photo is loaded at its original size, the stat overlay is drawn without the map offset,
     * and the PNG path is shared with the text. If the view is detached when the bitmap arrives,
     * nothing is shared. A failed Glide load never calls onResourceReady, so no share happens on
     * that path either.
     */
    public void sharePhoto(final Activity activity)
    {
        final String shareText = App.formatShareMessageWithVerb(completedWorkout);

        Glide.with(App.getContext())
            .load(completedWorkout.getmPhotoUri())
            .asBitmap()
            .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            {
                @Override
                public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation)
                {
                    if (getView() != null)
                    {
                        getFileForPhotoWithOverlay(resource, completedWorkout, false)
                            .subscribe(new Action1<String>() {
                                @Override
                                public void call(String photoFile) {
                                    getView().hideLoading();
                                    App.share(activity, shareText, photoFile);
                                }
                        });
                    }
                }
            });

    }

    /**
     * The photo loads first, then the view is asked for the map. A false return from getMap shares
     * text only. A true return defers to the callback, where a null map also falls back to text
     * only. Otherwise the map snapshot and the photo each get an overlay and are shared together.
     */
    public void shareWorkoutAndPhoto(final Activity activity)
    {
        final String shareText = App.formatShareMessageWithVerb(completedWorkout);

        Glide.with(App.getContext())
            .load(completedWorkout.getmPhotoUri())
            .asBitmap()
            .into(new SimpleTarget<Bitmap>(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
            {
                @Override
                public void onResourceReady(final Bitmap resource, GlideAnimation glideAnimation)
                {
                    if(getView() != null && ! getView().getMap(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            if (googleMap != null)
                            {
                                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                    @Override
                                    public void onSnapshotReady(Bitmap snapshot) {
                                        final Observable<String> mapFileObs = getFileForPhotoWithOverlay(snapshot, completedWorkout, true),
                                            photoFileObs = getFileForPhotoWithOverlay(resource, completedWorkout, false);
                                        // zip emits only after both PNG writes finish. Each write
                                        // runs on the computation scheduler, so the two can
                                        // overlap.
                                        Observable.zip(mapFileObs, photoFileObs, new Func2<String, String, String[]>() {
                                            @Override
                                            public String[] call(String mapFile, String photoFile) {
                                                return new String[] {mapFile, photoFile};
                                            }
                                        }).subscribe(new Action1<String[]>() {
                                            @Override
                                            public void call(String[] strings) {
                                                getView().hideLoading();
                                                // App.shareWithPhoto receives the map file path
                                                // first and the photo file path second, matching the
                                                // order built in zip.
                                                App.shareWithPhoto(activity, shareText, strings[0], strings[1]);
                                            }
                                        });
                                    }
                                });
                            }
                            else
                            {
                                getView().hideLoading();
                                App.share(activity, shareText);
                            }
                        }
                    }))
                    {
                        getView().hideLoading();
                        App.share(activity, shareText);
                    }
                }
            });
    }

    /**
     * Shares the text only. getView() is not null-checked here, so a view must be attached.
     */
    public void shareWithNoMapNoPhoto(final Activity activity)
    {
        final String shareText = App.formatShareMessageWithVerb(completedWorkout);

        getView().hideLoading();
        App.share(activity, shareText);
    }

    public void shareWorkout(final Activity activity)
    {
        final String shareText = App.formatShareMessageWithVerb(completedWorkout);

        // Uses the same getMap contract as shareWorkoutAndPhoto. A false return or a null map
        // shares text only. Otherwise only the map snapshot is overlaid and shared.
        if (getView() != null &&
            !getView().getMap(new OnMapReadyCallback()
            {
                    @Override
                    public void onMapReady(GoogleMap googleMap)
                    {
                        if (googleMap != null)
                        {
                            googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                                @Override
                                public void onSnapshotReady(Bitmap snapshot) {
                                    getFileForPhotoWithOverlay(snapshot, completedWorkout, true)
                                        .subscribe(new Action1<String>() {
                                            @Override
                                            public void call(String mapFile) {
                                            getView().hideLoading();
                                            App.share(activity, shareText, mapFile);
                                            }
                                        });
                                }
                            });

                        }
                        else
                        {
                            getView().hideLoading();
                            App.share(activity, shareText);
                        }
                    }
            }))
        {
            getView().hideLoading();
            App.share(activity, shareText);
        }
    }


    /**
     * Returns a cold observable, so nothing is drawn or written until it is subscribed. Drawing
     * and the lossless PNG write at quality 100 run on the computation scheduler, and the stored
     * file path is delivered on the main thread.
     */
    private Observable<String> getFileForPhotoWithOverlay(final Bitmap bitmap, final CompletedWorkout completedWorkout, final boolean isMap)
    {
        return Observable.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception
            {
                return ImageWorkerFragment.storeImage(
                    addWorkoutOverlayToImage(bitmap, completedWorkout, isMap),
                    isMap ? MAP_FILENAME : PHOTO_FILENAME,
                    Bitmap.CompressFormat.PNG,
                    100,
                    true);
            }
        })
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * The source is copied into a new bitmap of the same size and config. A 120 px gradient band
     * is painted along the bottom, stats are drawn over it when the image is wide enough, and a
     * logo goes in the bottom-right corner. The source bitmap is only read.
     */
    private Bitmap addWorkoutOverlayToImage(Bitmap src, CompletedWorkout completedWorkout, boolean isMap)
    {
        int w = src.getWidth();
        int h = src.getHeight();

        Bitmap result = Bitmap.createBitmap(w, h, src.getConfig());
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(src, 0, 0, null);

        int gradientHeight = 120;
        int left = 0;
        int right = w;
        // The band runs from h - 120 to h. The gradient goes from the start color at its top edge
        // to the end color at the bottom, and CLAMP holds the end colors beyond those edges.
        int top = h - gradientHeight;
        int bottom = h;

        Paint bgPaint = new Paint();
        Shader shader = new LinearGradient(left, top, left, bottom,
            new int[] {
                App.getContext().getResources().getColor(R.color.share_overlay_gradient_start),
                App.getContext().getResources().getColor(R.color.share_overlay_gradient_end)
            },
            new float[] {0, 1}, Shader.TileMode.CLAMP);
        bgPaint.setShader(shader);
        canvas.drawRect(left, top, right, bottom, bgPaint);

        Paint valuePaint = new Paint();
        valuePaint.setColor(Color.WHITE);
        valuePaint.setTypeface(FontManager.getTypeface(FontManager.OPENSANS_BOLD));
        valuePaint.setTextSize(56);
        valuePaint.setAntiAlias(true);
        valuePaint.setUnderlineText(false);

        Paint unitsPaint = new Paint();
        unitsPaint.setColor(Color.WHITE);
        unitsPaint.setTypeface(FontManager.getTypeface(FontManager.OPENSANS_BOLD));
        unitsPaint.setTextSize(30);
        unitsPaint.setAntiAlias(true);
        unitsPaint.setUnderlineText(false);

        Paint titlePaint = new Paint();
        titlePaint.setColor(Color.WHITE);
        titlePaint.setTypeface(FontManager.getTypeface(FontManager.OPENSANS_SEMIBOLD));
        titlePaint.setTextSize(20);
        titlePaint.setAntiAlias(true);
        titlePaint.setUnderlineText(false);

        // Stats need a width above 1000 px for photos and above 1250 px for maps. Map columns
        // shift right by 250 px, the same amount the threshold rises. For example, a 1080 px wide
        // photo gets stats, but a 1080 px wide map snapshot gets only the gradient and logo.
        int minimumWidthToShowStats = 1000;
        int googleLogoOffset = 0;
        if (isMap)
        {
            minimumWidthToShowStats = 1250;
            googleLogoOffset = 250;
        }
        if (src.getWidth() > minimumWidthToShowStats)
        {
            // Three columns start 230 px apart: 25, 255 and 485 for photos, and 275, 505 and 735
            // for maps.
            int firstTextLeftOffset = googleLogoOffset + 25;
            int secondTextLeftOffset = googleLogoOffset + 255;
            int thirdTextLeftOffset = googleLogoOffset + 485;
            int valueToUnitOffset = 4;
            int valueHeight = 44;
            int titleHeight = 18;

            String distanceOverlayText = getDistanceOverlayText(completedWorkout);
            String timeOverlayText = getTimeOverlayText(completedWorkout);
            String paceOverlayText = getPaceOverlayText(completedWorkout);
            String distanceUnitOverlayText = getDistanceUnitOverlayText(completedWorkout);
            String paceUnitOverlayText = getPaceUnitsOverlayText(completedWorkout);

            // Distance
            if (!TextUtils.isEmpty(distanceOverlayText))
            {
                // The value baseline sits 44 px above the bottom, with the unit drawn 4 px after
                // the measured width of the value. The title baseline sits 18 px above the bottom.
                canvas.drawText(distanceOverlayText, firstTextLeftOffset, h - valueHeight, valuePaint);
                canvas.drawText(distanceUnitOverlayText, firstTextLeftOffset + valuePaint.measureText(distanceOverlayText) + valueToUnitOffset, h - valueHeight, unitsPaint);
                canvas.drawText("Distance", firstTextLeftOffset, h - titleHeight, titlePaint);
            }
            else
            {
                // A missing value closes the gap by shifting later columns left. With no distance,
                // time moves to 25 and pace to 255. If time is also missing, pace moves to 25.
                // With distance present but no time, pace takes 255.
                thirdTextLeftOffset = secondTextLeftOffset;
                secondTextLeftOffset = firstTextLeftOffset;
            }

            // Time
            if (!TextUtils.isEmpty(timeOverlayText))
            {
                canvas.drawText(timeOverlayText, secondTextLeftOffset, h - valueHeight, valuePaint);
                canvas.drawText("Time", secondTextLeftOffset, h - titleHeight, titlePaint);
            }
            else
            {
                thirdTextLeftOffset = secondTextLeftOffset;
            }

            // Pace
            if (!TextUtils.isEmpty(paceOverlayText))
            {
                canvas.drawText(paceOverlayText, thirdTextLeftOffset, h - valueHeight, valuePaint);
                canvas.drawText(paceUnitOverlayText, thirdTextLeftOffset + valuePaint.measureText(paceOverlayText) + valueToUnitOffset, h - valueHeight, unitsPaint);
                canvas.drawText("Pace", thirdTextLeftOffset, h - titleHeight, titlePaint);
            }
        }

        // draw the app logo
        int logoHeight = 120;
        // Flags on App select one of three drawables for the logo. The cast to BitmapDrawable
        // requires each of these resources to be a plain bitmap.
        Drawable d = App.getContext().getResources().getDrawable(App.isRuncoach() ? R.drawable.runcoach_logo_white : R.drawable.movecoach_logo_white);
        if (App.isRunnersWorld())
        {
            d = App.getContext().getResources().getDrawable(R.drawable.runnersworld_overlay);
        }
        Bitmap m = ((BitmapDrawable) d).getBitmap();
        int ww = m.getWidth();
        int hh = m.getHeight();
        int i = App.isRuncoach() ? 0 : 20;
        // Height is 120 px, and width is the integer width-to-height ratio times 120. Both are
        // reduced by 20 px unless App.isRuncoach() is true. For example, a 600x200 source under
        // that flag gives 360x120, and otherwise 340x100.
        m = Bitmap.createScaledBitmap(m, ((ww / hh) * logoHeight - i), logoHeight - i, false);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The logo is placed at x = w - ratio*120 and y = h - 120. A logo reduced by 20 px
        // therefore sits at the top-left of that box, leaving a 20 px gap to the right and below.
        canvas.drawBitmap(m, (src.getWidth() - (ww / hh) * logoHeight), (src.getHeight() - logoHeight), paint);

        return result;
    }

    private String getDistanceUnitOverlayText(CompletedWorkout completedWorkout)
    {
        // Called with the two formats reversed relative to getDistanceOverlayText. The overlay
        // draws the two results as separate unit and value strings, in different paints.
        return MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance,
            MeasureUtils.Units.Default,
            MeasureUtils.Format.Short,
            MeasureUtils.Format.None,
            false,
            completedWorkout.totalDistance());
    }

    private String getDistanceOverlayText(CompletedWorkout completedWorkout)
    {
        // A zero distance returns empty, which makes the overlay drop the distance column and
        // shift the others left.
        return (completedWorkout.totalDistance() == 0) ? "" :
            MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance,
                MeasureUtils.Units.Default,
                MeasureUtils.Format.None,
                MeasureUtils.Format.Long,
                false,
                completedWorkout.totalDistance());
    }

    private String getTimeOverlayText(CompletedWorkout completedWorkout)
    {
        // A zero duration returns empty, so the time column is skipped on the overlay.
        return (completedWorkout.totalSeconds() == 0) ? "" :
            MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time,
                MeasureUtils.Units.Default,
                completedWorkout.totalSeconds(),
                false);
    }

    /**
     * Type "34" always uses "/100 yd". Type "43" uses km/h or mi/h, and every other type uses /km
     * or /mi, following the user's metric setting. The unit is chosen even when the pace text
     * comes out empty.
     */
    private String getPaceUnitsOverlayText(CompletedWorkout completedWorkout)
    {
        return ("34".equals(completedWorkout.workoutType())) ? "/100 yd" :
            ("43".equals(completedWorkout.workoutType())) ? (SharedPrefs.getUser().useMetric() ? "km/h" : "mi/h") :
                (SharedPrefs.getUser().useMetric() ? "/km" : "/mi");
    }

    private String getPaceOverlayText(CompletedWorkout completedWorkout)
    {
        String pace;
        // A zero total pace yields an empty string for every workout type, because this check runs
        // before the type branches.
        if (completedWorkout.totalPace() == 0)
        {
            pace = "";
        }
        else if ("34".equals(completedWorkout.workoutType())) // swimming
        {
            // show time per 100 yd
            double yards = completedWorkout.totalDistance() * 1.09361;
            double secondsPer100Yards = completedWorkout.totalSeconds() / yards * 100.0;
            // A zero distance gives an infinite value above 30000, and zero distance with zero
            // time gives NaN. Both cases, and negative values, produce an empty pace.
            if (secondsPer100Yards > 30000 || // this would mean a pace of over 500 min per 100 yd
                secondsPer100Yards < 0 ||
                Double.isNaN(secondsPer100Yards))
            {
                pace = "";
            }
            else
            {
                // Minutes and seconds are truncated rather than rounded, and %02d pads seconds, so
                // 65.9 s becomes "1:05".
                int mins = (int) (secondsPer100Yards / 60.0);
                int secs = (int) (secondsPer100Yards - mins * 60);
                pace = String.format("%d:%02d", mins, secs); // min:sec with two-digit seconds
            }
        }
        else if ("43".equals(completedWorkout.workoutType())) // cycling
        {
            // show km or miles per hour
            double kph = completedWorkout.totalDistance() / 1000.0 / (completedWorkout.totalSeconds() / 60.0 / 60.0);
            if (kph > 100 || // this would mean a speed of over 100 kph
                kph < 0 ||
                Double.isNaN(kph))
            {
                pace = "";
            }
            else
            {
                // Imperial users get kph times the km-to-mile factor. With the formatter's default
                // half-even rounding, 20 km/h becomes "12.43".
                double speed = SharedPrefs.getUser().useMetric() ? kph : kph * 0.621371;
                // The formatter uses the default locale, so the decimal separator follows the
                // device, giving "12,43" in locales that use a comma.
                NumberFormat nf = DecimalFormat.getInstance();
                nf.setMinimumIntegerDigits(1);
                nf.setMaximumFractionDigits(2);
                pace = nf.format(speed);
            }
        }
        else
        {
            // all other workouts get pace as usual
            pace = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace,
                MeasureUtils.Units.Default,
                MeasureUtils.Format.None,
                MeasureUtils.Format.Short,
                false,
                completedWorkout.totalPace());
        }
        return pace;
    }

    /**
     * Builds a single-line summary. The distance appears only when its string splits into two
     * tokens. A time of "0" becomes empty, and each section is preceded by four spaces, even when
     * the distance is absent. The pace and its metric or imperial unit string are appended only
     * when both time and pace are non-empty.
     */
    private String getOverlayTextFromWorkout(CompletedWorkout completedWorkout)
    {
        StringBuilder textToOverlay = new StringBuilder();

        String[] distanceArray = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, MeasureUtils.Format.Short, MeasureUtils.Format.Long, false, completedWorkout.totalDistance()).split("\\s+");
        if (distanceArray.length == 2)
        {
            textToOverlay.append(distanceArray[0]);
            textToOverlay.append(" ");
            textToOverlay.append(distanceArray[1]);
        }
        String time = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default, completedWorkout.totalSeconds(), false);
        time = time.equalsIgnoreCase("0") ? "" : time;
        textToOverlay.append("    ");
        textToOverlay.append(time);
        String pace = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace, MeasureUtils.Units.Default, MeasureUtils.Format.None, MeasureUtils.Format.Short, false, completedWorkout.totalPace());
        int i = SharedPrefs.getUser().useMetric() ? R.string.completed_workout_pace_kms : R.string.completed_workout_pace_miles;
        if (!time.equals("") && !pace.equals(""))
        {
            textToOverlay.append("    ");
            textToOverlay.append(pace);
            textToOverlay.append(App.getContext().getString(i));
        }
        return textToOverlay.toString();
    }

    /**
     * Only asks the view to confirm. The request itself is sent by deleteWorkout.
     */
    public void onDeleteWorkoutClicked()
    {
        if (getView() != null)
            getView().promptDeleteWorkout();
    }

    public void deleteWorkout()
    {
        if (getView() != null)
            getView().showLoading();

        // After the server delete, the service resyncs the workout list. Navigation home happens
        // on any emitted value, true or false, and only an error reaches showDeleteWorkoutError.
        workoutSubscription.add(deleteWorkoutThenSyncWorkouts.execute(workoutId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<Boolean>() {
                    @Override
                    public void call(Boolean aBoolean) {
                        if (getView() != null)
                            getView().navigateToHomeScreen();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable)
                    {
                        if(throwable != null)
                            throwable.printStackTrace();
                        if (getView() != null)
                            getView().showDeleteWorkoutError();
                    }
                }
            )
        );
    }

    public void onDetailsEdited(final int rating, final String notes, final Activity activity)
    {
        // The local model is updated before the upload, so the uploaded workout carries the new
        // rating and notes.
        completedWorkout.rating(rating);
        completedWorkout.notes(notes);


        if (getView() != null)
            getView().showLoading();

        workoutSubscription.add(uploadWorkout.execute(completedWorkout)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // A null result is treated as a failed upload. A non-null result hides
                        // loading and shows the edited rating and notes directly, without a
                        // refetch.
                        if (s == null)
                        {
                            if (getView() != null)
                                getView().showEditWorkoutError();
                        }
                        else
                        {
                            // uploaded correctly
                            if (getView() != null)
                                getView().hideLoading();
                            if (getView() != null)
                            {
                                getView().setRating(rating);
                                getView().setNotes(notes);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable)
                    {
                        if(throwable != null)
                            throwable.printStackTrace();
                        if (getView() != null)
                            getView().showEditWorkoutError();
                    }
                }
            )
        );
    }
}
