/*
 * Shows the summary of one completed workout, looked up by id in the local repository. newInstance
 * stores the id as a string. onCreateView parses the id, loads the workout, applies fonts, and
 * fills the header, description, assigned distance, rating, distance, time and pace, hiding each
 * optional section whose value is absent. When the workout has result history, a child
 * PPWorkoutEventListFragment listing it is placed in the event list container, on first creation
 * only.
 */
package com.melvato.movecoachlib.ui.today;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;

import org.joda.time.format.DateTimeFormat;

/**
 * Simple fragment to display a completed workout summary
 */
public class PPCompletedWorkoutFragment extends Fragment {

    private static final String TAG = "PPCompletedWorkoutFragment";

    private static final String ARG_WORKOUT = "ARG_WORKOUT";

    public PPCompletedWorkoutFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param workoutId ID of completed workout to summarize
     * @return A new instance of fragment PPCompletedWorkoutFragment.
     */
    public static PPCompletedWorkoutFragment newInstance(String workoutId) {
        PPCompletedWorkoutFragment fragment = new PPCompletedWorkoutFragment();
        Bundle args = new Bundle();
        // onCreateView parses this string with Long.valueOf, so it must be a decimal number or a
        // NumberFormatException is thrown there.
        args.putString(ARG_WORKOUT, workoutId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ppcompleted_workout, container, false);

        String workoutId = getArguments().getString(ARG_WORKOUT);
        CompletedWorkoutRepository workoutRepository = new CompletedWorkoutRepository();
        // The workout must exist, since every following use dereferences it without a null check.
        CompletedWorkout workout = workoutRepository.getCompletedWorkout(Long.valueOf(workoutId));

        TextView dateText = (TextView) v.findViewById(R.id.date);
        TextView title = (TextView) v.findViewById(R.id.completed_workout_title);
        TextView desc = (TextView) v.findViewById(R.id.completed_workout_desc);
        TextView assigned = (TextView) v.findViewById(R.id.completed_workout_assigned);
        TextView ratingLabel = (TextView) v.findViewById(R.id.completed_rating_label);
        TextView distance = (TextView) v.findViewById(R.id.completed_distance);
        TextView distanceLabel = (TextView) v.findViewById(R.id.completed_distance_label);
        TextView time = (TextView) v.findViewById(R.id.completed_time);
        TextView timeLabel = (TextView) v.findViewById(R.id.completed_time_label);
        TextView pace = (TextView) v.findViewById(R.id.completed_pace);
        TextView paceLabel = (TextView) v.findViewById(R.id.completed_pace_label);
        TextView workoutType = (TextView) v.findViewById(R.id.workout_type);

        View ratingContainer = v.findViewById(R.id.rating_container);
        TextView sadRating = (TextView) v.findViewById(R.id.sad_rating);
        TextView mehRating = (TextView) v.findViewById(R.id.meh_rating);
        TextView happyRating = (TextView) v.findViewById(R.id.happy_rating);

        FontManager.setTypeface(dateText, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(desc, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(assigned, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(ratingLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(distance, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(distanceLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(time, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(timeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(pace, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(paceLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(workoutType, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(sadRating, FontManager.FONTAWESOME);
        FontManager.setTypeface(mehRating, FontManager.FONTAWESOME);
        FontManager.setTypeface(happyRating, FontManager.FONTAWESOME);

        // The header always shows today's date from App.dateToday(), not the workout's own date.
        // Only the wrapping string and the title depend on whether the assignment was completed.
        if (workout.assignmentCompleted()) {
            dateText.setText(getString(R.string.assignment_date, App.dateToday().toString(DateTimeFormat.forPattern("MMMM d"))));
            title.setText(R.string.completed_workout_title);
        } else {
            dateText.setText(App.dateToday().toString(DateTimeFormat.forPattern("MMMM d")));
            title.setText(R.string.completed_workout_summary_title);
        }

        // The assignment text is compared with the literal word "null". When it matches, only the
        // type name is shown; otherwise the type name and assignment are joined through the string
        // resource.
        if (!workout.displayAssignment().equals("null")) {
            desc.setText(getString(R.string.completed_workout_description, workout.workoutTypeName(), workout.displayAssignment()));
        } else {
            desc.setText(workout.workoutTypeName());
        }

        //Check to see if there was an assigned distance in the first place. Otherwise, don't show it.
        if (workout.assignedDistanceLow() > 0) {
            // Only the lower bound of the assigned distance is shown, in the user's default units;
            // zero or less hides the line.
            String assignedMileage = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default, workout.assignedDistanceLow(), false);
            assigned.setText(getString(R.string.completed_workout_assigned, assignedMileage));
        } else {
            assigned.setVisibility(View.GONE);
        }

        // All three icons are first reset to the neutral color so only one carries the highlight.
        // Exactly 1.0 highlights sad and exactly 2.0 highlights meh. Any other positive value,
        // such as 3.0 or 1.5, highlights happy.
        if (workout.rating() > 0) {
            sadRating.setTextColor(Color.parseColor("#999999"));
            happyRating.setTextColor(Color.parseColor("#999999"));
            mehRating.setTextColor(Color.parseColor("#999999"));
            if (workout.rating() == 1.0) {
                sadRating.setTextColor(Color.parseColor("#f38434"));
                Log.i(TAG, "Setting sad rating..");
            } else if (workout.rating() == 2.0) {
                mehRating.setTextColor(Color.parseColor("#f38434"));
                Log.i(TAG, "Setting meh rating..");
            } else {
                happyRating.setTextColor(Color.parseColor("#f38434"));
                Log.i(TAG, "Setting happy rating..");
            }
        } else {
            // A rating of zero or less hides the rating area, its label and each icon.
            ratingContainer.setVisibility(View.GONE);
            mehRating.setVisibility(View.GONE);
            sadRating.setVisibility(View.GONE);
            happyRating.setVisibility(View.GONE);
            ratingLabel.setVisibility(View.GONE);
        }

        String completedDistance = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, MeasureUtils.Units.Default,
                MeasureUtils.Format.Long, MeasureUtils.Format.Long, false, workout.totalDistance());
        // The formatted distance is split on whitespace into number and unit. Only a two-word
        // result, such as "5.2 km", is shown; any other shape leaves both views with their layout
        // text.
        String[] distanceArray = completedDistance.split("\\s+");
        if (distanceArray.length == 2) {
            distance.setText(distanceArray[0]);
            distanceLabel.setText(distanceArray[1]);
        }

        // total time and pace
        String completedTime = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, MeasureUtils.Units.Default,
                workout.totalSeconds(), false);
        // Time is always shown, even when totalSeconds is zero.
        time.setText(completedTime);

        // A pace of zero or less hides the whole pace wrapper. Otherwise the number is formatted
        // without units, and the label resource is chosen by the user's metric setting.
        if (workout.totalPace() > 0) {
            String completedPace = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace, MeasureUtils.Units.Default,
                    MeasureUtils.Format.None, MeasureUtils.Format.None, false, workout.totalPace());
            pace.setText(completedPace);
            paceLabel.setText(getString(SharedPrefs.getUser().useMetric()
                    ? R.string.completed_workout_pace_kms
                    : R.string.completed_workout_pace_miles));

        } else {
            v.findViewById(R.id.completed_pace_wrapper).setVisibility(View.GONE);
        }

        // Set the title of the workout
        workoutType.setText(workout.workoutTypeName());

        // The child is added only on first creation, because after recreation the child fragment
        // manager restores the existing one. commitAllowingStateLoss lets the commit run even
        // after state was saved, at the cost of the change being lost if the fragment is then
        // restored.
        if (savedInstanceState == null) {
            // An empty result history adds no event list, leaving the container empty.
            if (workout.resultHistory().size() > 0) {
                // get event list fragment
                getChildFragmentManager().beginTransaction()
                        .replace(
                                R.id.event_list_container,
                                PPWorkoutEventListFragment.newInstance(workout.resultHistory())
                        ).commitAllowingStateLoss();
            }
        }

        return v;
    }
}
