/*
 * Shows up to three completed workouts as rows in a profile section, or a default message layout
 * when there are none. newInstance packs the three workouts and a current-user flag into the
 * arguments bundle. onCreateView reads them back, fills each present row through
 * inflateWorkoutView, and hides empty rows along with their dividers. Each row gets fonts, a
 * title, a date, a distance or minutes figure, and a click that opens the workout summary, passing
 * the flag kept in a field.
 */
package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.melvato.movecoachlib.util.TrackedBy;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Simple fragment to display up to three recent workouts
 *
 * Use the {@link PPProfileRecentWorkoutsFragment#newInstance} factory method to
 * create an instance of this fragment.
 * <p/>
 */
public class PPProfileRecentWorkoutsFragment extends Fragment {
    private final static String TAG = "RecentWorkoutsFragment";

    private static final String ARG_WORKOUT_1 = "WORKOUT_1";
    private static final String ARG_WORKOUT_2 = "WORKOUT_2";
    private static final String ARG_WORKOUT_3 = "WORKOUT_3";
    private static final String ARG_IS_FOR_CURRENT_USER = "ARG_IS_FOR_CURRENT_USER";

    /**
     * Set from the arguments in onCreateView and read later by each row's click listener; false
     * until the view is created.
     */
    private boolean isForCurrentUser = false;

    public PPProfileRecentWorkoutsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param workout1 First recent workout
     * @param workout2 Second recent workout
     * @param workout3 Third recent workout
     *
     * @return A new instance of fragment RecentWorkoutsFragment.
     */
    public static PPProfileRecentWorkoutsFragment newInstance(CompletedWorkout workout1,
                                                              CompletedWorkout workout2,
                                                              CompletedWorkout workout3,
                                                              boolean isForCurrentUser) {
        // Values go into the arguments bundle so they survive the fragment being recreated through
        // its empty constructor. Any workout may be null; a null first workout means the default
        // layout is shown.
        PPProfileRecentWorkoutsFragment fragment = new PPProfileRecentWorkoutsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_WORKOUT_1, workout1);
        args.putParcelable(ARG_WORKOUT_2, workout2);
        args.putParcelable(ARG_WORKOUT_3, workout3);
        args.putBoolean(ARG_IS_FOR_CURRENT_USER, isForCurrentUser);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_ppprofile_recent_workouts, container, false);
        // getArguments() is null for a fragment built without newInstance, so these reads depend
        // on that factory.
        CompletedWorkout workout1 = getArguments().getParcelable(ARG_WORKOUT_1);
        CompletedWorkout workout2 = getArguments().getParcelable(ARG_WORKOUT_2);
        CompletedWorkout workout3 = getArguments().getParcelable(ARG_WORKOUT_3);
        isForCurrentUser = getArguments().getBoolean(ARG_IS_FOR_CURRENT_USER);

        View divider1 = v.findViewById(R.id.horiztonal_divider_1);
        View divider2 = v.findViewById(R.id.horiztonal_divider_2);

        // Each slot is handled on its own. A null second workout hides slot 2 and the first
        // divider, and a null third hides slot 3 and the second divider. So (A, null, C) shows
        // rows 1 and 3 with only the second divider.
        if (workout1 != null) {
            inflateWorkoutView(workout1, v.findViewById(R.id.recent_workout_1));
            if (workout2 != null) {
                inflateWorkoutView(workout2, v.findViewById(R.id.recent_workout_2));
            } else {
                divider1.setVisibility(View.GONE);
                v.findViewById(R.id.recent_workout_2).setVisibility(View.GONE);
            }
            if (workout3 != null) {
                inflateWorkoutView(workout3, v.findViewById(R.id.recent_workout_3));
            } else {
                v.findViewById(R.id.recent_workout_3).setVisibility(View.GONE);
                divider2.setVisibility(View.GONE);
            }
        } else {
            // With no first workout, the list layout inflated above is discarded and the default
            // layout is returned; the second and third workouts are ignored even when set.
            v = inflater.inflate(R.layout.fragment_ppprofile_recent_workouts_default, container, false);
            TextView defaultText = (TextView) v.findViewById(R.id.default_recent_workout_text);
            FontManager.setTypeface(defaultText, FontManager.OPENSANS_BOLD);
        }
        return v;
    }

    private View inflateWorkoutView(final CompletedWorkout workout, View recentWorkoutView) {
        TextView title = (TextView) recentWorkoutView.findViewById(R.id.title);
        TextView date = (TextView) recentWorkoutView.findViewById(R.id.date);
        TextView distance = (TextView) recentWorkoutView.findViewById(R.id.distance);
        TextView distanceUnits = (TextView) recentWorkoutView.findViewById(R.id.distance_unit);
        TextView highFiveCount = (TextView) recentWorkoutView.findViewById(R.id.high_five_count);
        ImageView highFiveImage = (ImageView) recentWorkoutView.findViewById(R.id.high_five_image);
        ImageView trackedImage = (ImageView) recentWorkoutView.findViewById(R.id.tracked_by_image);

        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(date, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(highFiveCount, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(distance, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(distanceUnits, FontManager.OPENSANS_REGULAR);

        String workoutTitle = workout.workoutTypeName();
        Log.i(TAG, "date from workout: " + workout.dateCompleted());
        LocalDateTime dateTime = new LocalDateTime(workout.dateCompleted());
        // dateCompleted is wrapped in a Joda LocalDateTime and printed with the full month name
        // and a zero-padded day.
        String workoutDate = dateTime.toString(DateTimeFormat.forPattern("MMMM dd, YYYY"));
        String highFiveNumber = "";
        // Returns -1 when the source has no drawable; the image is only set below when this is not
        // -1.
        int imgIdTrackedBy = TrackedBy.getTrackedByDrawable(workout.getmSource());

        String formattedDistance;
        String distanceType;
        // Minutes replace distance only when distance is exactly zero and time is not. For
        // example, 0 distance and 150 seconds gives 150/60 truncated to "2" mins. Zero distance
        // with zero time falls through to the distance branch.
        if (workout.totalDistance() == 0 && workout.totalSeconds() != 0) {
            // No distance recorded: show duration in minutes instead
            formattedDistance = String.valueOf((int) (workout.totalSeconds() / 60));
            distanceType = "mins";
        } else {
            // Distance is stored in meters
            formattedDistance = MeasureUtils.formatDistanceOneDecimal(SharedPrefs.getUser().useMetric() ? workout.totalDistance() / 1000.0 : workout.totalDistance() * 0.0006213711922373339);
            // Drops the decimal once three or more characters precede the dot: "123.4" becomes
            // "123", while "12.3" (dot at index 2) is kept.
            if (formattedDistance.contains(".") && formattedDistance.indexOf(".") > 2) {
                formattedDistance = formattedDistance.substring(0, formattedDistance.indexOf("."));
            }

            if (SharedPrefs.getUser().useMetric()) {
                distanceType = "km";
            } else {
                distanceType = "mi";
            }
        }

        title.setText(workoutTitle);
        date.setText(workoutDate);
        distance.setText(formattedDistance);
        distanceUnits.setText(distanceType);
        highFiveCount.setText(highFiveNumber);

        // When no drawable matches, the image keeps whatever the layout set.
        if (imgIdTrackedBy != -1) {
            trackedImage.setImageResource(TrackedBy.getTrackedByDrawable(workout.getmSource()));
        }

        // The listener captures this workout and reads isForCurrentUser at click time, opening the
        // summary for the workout's id.
        recentWorkoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Starting workout summary with id: " + workout.id());
                WorkoutSummaryActivity.startWorkoutSummary(getContext(), workout.id(),
                        isForCurrentUser, false);
            }
        });
        return recentWorkoutView;
    }

}
