/*
 * Root layout of the add/edit workout screen. After XML inflation it looks up its header, image,
 * date, type, distance, time, rating and notes widgets and sets their fonts. bind then stores the
 * presenter handed over during screen setup. It keeps the widget references but sets no text or
 * listeners itself.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.base.BaseView;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Extends CoordinatorLayout so it can be the root of the inflated layout, and implements BaseView
 * so it can receive its presenter.
 */
public class AddEditWorkoutView extends CoordinatorLayout implements BaseView {


    private static final String TAG = AddEditWorkoutView.class.getSimpleName();

    /**
     * Set only by bind; null until then.
     */
    private AddEditWorkoutPresenter presenter;

    // Header Fields
    private TextView doneText;
    private TextView saveText;

    // Workout image with edit button
    private ImageView workoutImage;
    private ImageView photoButton;
    private TextView workoutImageText;

    // Date
    private TextView dateLabel;
    private TextView date;

    // Activity Type
    private TextView activityTypeLabel;
    private TextView activityType;

    // Workout Type
    private TextView workoutTypeLabel;
    private TextView workoutType;

    // Distance
    private TextView distanceLabel;
    private TextView distance;

    // Time
    private TextView timeLabel;
    private TextView time;

    // Rating
    private TextView ratingLabel;
    private TextView mehRating;
    private TextView happyRating;
    private TextView sadRating;

    // Notes
    private TextView notesLabel;
    private TextView publicLabel;
    private TextView privateLabel;
    private SwitchCompat notesSwitch;
    private EditText notesEditText;



    /**
     * Runs once the child views exist, so findViewById can reach them. isInEditMode is true in the
     * layout editor preview, and there the lookups and font setup are skipped.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            this.doneText = (TextView) findViewById(R.id.toolbar_done_text);
            this.saveText = (TextView) findViewById(R.id.toolbar_save_text);

            // The image widgets are looked up inside image_container, so matching ids elsewhere in
            // the tree are not picked up. If the container is missing, the chained call throws a
            // NullPointerException.
            this.workoutImage = (ImageView) findViewById(R.id.image_container).findViewById(R.id.workout_image);
            this.photoButton = (ImageView) findViewById(R.id.image_container).findViewById(R.id.photo_button);
            this.workoutImageText = (TextView) findViewById(R.id.image_container).findViewById(R.id.capture_photo_text);

            this.dateLabel = (TextView) findViewById(R.id.date_label);
            this.date = (TextView) findViewById(R.id.date);

            this.activityTypeLabel = (TextView) findViewById(R.id.activity_type_label);
            this.activityType = (TextView) findViewById(R.id.activity_type);

            this.workoutTypeLabel = (TextView) findViewById(R.id.workout_type_label);
            this.workoutType = (TextView) findViewById(R.id.workout_type);

            this.distanceLabel = (TextView) findViewById(R.id.distance_label);
            this.distance = (TextView) findViewById(R.id.distance);

            this.timeLabel = (TextView) findViewById(R.id.time_label);
            this.time = (TextView) findViewById(R.id.time);

            this.ratingLabel = (TextView) findViewById(R.id.rating_label);
            this.mehRating = (TextView) findViewById(R.id.meh_rating);
            this.sadRating = (TextView) findViewById(R.id.sad_rating);
            this.happyRating = (TextView) findViewById(R.id.happy_rating);

            this.notesLabel = (TextView) findViewById(R.id.notes_label);
            this.publicLabel = (TextView) findViewById(R.id.notes_public);
            this.privateLabel = (TextView) findViewById(R.id.notes_private);
            this.notesSwitch = (SwitchCompat) findViewById(R.id.privacy_switch);
            this.notesEditText = (EditText) findViewById(R.id.notes);

            // Labels get the regular face and their values the semibold one, so each row reads as
            // a caption plus a value.
            FontManager.setTypeface(dateLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(activityTypeLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(workoutTypeLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(distanceLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(timeLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(ratingLabel, FontManager.OPENSANS_REGULAR);
            FontManager.setTypeface(notesLabel, FontManager.OPENSANS_REGULAR);

            // Data
            FontManager.setTypeface(date, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(activityType, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(workoutType, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(distance, FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(time, FontManager.OPENSANS_SEMIBOLD);
            // The rating entries use the FontAwesome icon font, so their text shows as glyphs
            // rather than letters.
            FontManager.setTypeface(mehRating, FontManager.FONTAWESOME);
            FontManager.setTypeface(happyRating, FontManager.FONTAWESOME);
            FontManager.setTypeface(sadRating, FontManager.FONTAWESOME);

            // Text Switch
            FontManager.setTypeface(publicLabel, FontManager.OPENSANS_SEMIBOLD);
            // Both sides of the public/private notes switch share the semibold face.
            FontManager.setTypeface(privateLabel, FontManager.OPENSANS_SEMIBOLD);
        }
    }

    /**
     * The cast throws ClassCastException if any presenter other than an AddEditWorkoutPresenter is
     * passed.
     */
    @Override
    public void bind(BasePresenter p) {
        this.presenter = (AddEditWorkoutPresenter) p;
    }

    /**
     * The three standard View constructors let the view be built in code or inflated from XML,
     * where the AttributeSet form is used.
     */
    public AddEditWorkoutView(Context context) {
        super(context);
    }

    public AddEditWorkoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AddEditWorkoutView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
