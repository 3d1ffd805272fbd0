/*
 * Shows one scheduled workout as a read-only card: the workout arrives as a Parcelable in the
 * fragment arguments, and onCreateView fills the inflated layout from it. The date is reformatted
 * for display, fonts are applied to each text view, and each text section is hidden when its
 * content is empty. When the workout has a video URL, a tappable icon opens it in YoutubeActivity.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

public class PPScheduledWorkoutFragment extends Fragment {
    private static final String TAG = "PPScheduledWorkoutFragment";
    private static final String ARG_WORKOUT = "WORKOUT";

    /**
     * Storing the workout in the arguments Bundle rather than a field lets Android rebuild the
     * fragment after recreation with the same data.
     */
    public static PPScheduledWorkoutFragment newInstance(ScheduledWorkout workout) {
        PPScheduledWorkoutFragment frag = new PPScheduledWorkoutFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_WORKOUT, workout);
        frag.setArguments(args);
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppscheduled_workout, container, false);

        // Requires the fragment to have been built through newInstance, because the workout is
        // read only from the arguments.
        final ScheduledWorkout workout = getArguments().getParcelable(ARG_WORKOUT);

        TextView date = (TextView)view.findViewById(R.id.date);
        TextView workoutType = (TextView)view.findViewById(R.id.workout_title);
        TextView shortDesc = (TextView)view.findViewById(R.id.short_desc);
        TextView warmupTitle = (TextView)view.findViewById(R.id.warmup_label);
        TextView warmupDesc = (TextView)view.findViewById(R.id.warmup_desc);
        TextView assignmentTitle = (TextView)view.findViewById(R.id.assignment_label);
        TextView assignmentDesc = (TextView)view.findViewById(R.id.assignment_desc);
        TextView cooldownTitle = (TextView)view.findViewById(R.id.cooldown_label);
        TextView cooldownDesc = (TextView)view.findViewById(R.id.cooldown_desc);
        ImageView youtubeIcon = (ImageView)view.findViewById(R.id.youtube_icon);

        FontManager.setTypeface(date, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(workoutType, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(shortDesc, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(warmupTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(warmupDesc, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(assignmentTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(assignmentDesc, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(cooldownTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(cooldownDesc, FontManager.OPENSANS_REGULAR);

        // The stored date string is parsed with the app-wide formatter and redisplayed as full
        // month name plus day, so the fifth of March becomes "March 5" inside the assignment_date
        // string resource.
        LocalDate dt = LocalDate.parse(workout.dateScheduled(), App.dateTimeFormatter);
        date.setText(getString(R.string.assignment_date, dt.toString(DateTimeFormat.forPattern("MMMM d"))));
        workoutType.setText(workout.workoutTypeName());

        // Empty text hides the view with GONE so it takes no layout space; calling length() means
        // each of these workout strings must be non-null.
        if(workout.shortDescription().length() > 0) {
            shortDesc.setText(workout.shortDescription());
        }else{
            shortDesc.setVisibility(View.GONE);
        }

        // Each section hides its label together with its text so no heading is left with nothing
        // under it.
        if(workout.displayWarmup().length() >  0) {
            warmupDesc.setText(workout.displayWarmup());
        }else{
            warmupTitle.setVisibility(View.GONE);
            warmupDesc.setVisibility(View.GONE);
        }

        if(workout.displayAssignment().length() > 0) {
            assignmentDesc.setText(workout.displayAssignment());
        }else{
            assignmentTitle.setVisibility(View.GONE);
            assignmentDesc.setVisibility(View.GONE);
        }

        if(workout.displayCooldown().length() > 0) {
            cooldownDesc.setText(workout.displayCooldown());
        }else{
            cooldownTitle.setVisibility(View.GONE);
            cooldownDesc.setVisibility(View.GONE);
        }

        // The icon is made visible only here, and only when a URL exists.
        if(workout.getVideoUrl().length() > 0) {
            youtubeIcon.setVisibility(View.VISIBLE);
            youtubeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The URL is read from the captured final workout when tapped, not when the
                    // view is built.
                    Log.i(TAG, "youtube url: " + workout.getVideoUrl());
                    YoutubeActivity.startActivity(getContext(), workout.getVideoUrl());
                }
            });
        }

        return view;
    }
}
