/*
 * Shows one scheduled workout from the calendar. It embeds a PPScheduledWorkoutFragment with the
 * workout's details and places up to four action buttons (go, log, edit, race) under it, each
 * visible only when the matching workout flag is true. newInstance puts the workout and an id
 * string into the argument bundle, and onCreateView reads them back. Only the first true flag,
 * checked in the order go, log, edit, race, gets a bold typeface and a click listener. Each of
 * those listeners starts another screen and then finishes the host activity.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPScheduledWorkoutFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

public class PPCalendarScheduledWorkoutFragment extends Fragment {

  private static final String TAG = "PPCalendarScheduledWorkoutFragment";
  private static final String ARG_WORKOUT = "ARG_WORKOUT";
  private static final String ARG_WORKOUT_ID= "ARG_WORKOUT_ID";

  public PPCalendarScheduledWorkoutFragment() {
    // Required empty public constructor
  }

  /**
   * Stores the workout as a parcelable and the id as a string in the arguments, so both survive
   * when the system re-creates the fragment through the empty constructor.
   */
  public static PPCalendarScheduledWorkoutFragment newInstance(final ScheduledWorkout workout,
                                                               final String workoutId) {
    PPCalendarScheduledWorkoutFragment f = new PPCalendarScheduledWorkoutFragment();
    Bundle args = new Bundle();
    args.putParcelable(ARG_WORKOUT, workout);
    args.putString(ARG_WORKOUT_ID, workoutId);
    f.setArguments(args);
    return f;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_ppcalendar_scheduled_workout, container, false);

    final Bundle args = getArguments();
    // Precondition: newInstance was given a non-null workout, because every statement below
    // dereferences it.
    final ScheduledWorkout workout = args.getParcelable(ARG_WORKOUT);
    // Bundle.getString with a default returns "" both when the key is absent and when a null id
    // was stored, so the listeners never format a null id.
    final String completedWorkoutId = args.getString(ARG_WORKOUT_ID, "");

    // replace empties the container before adding the details fragment, so it holds one copy of
    // it. commitAllowingStateLoss lets the transaction run even after the instance state has been
    // saved.
    getChildFragmentManager().beginTransaction()
        .replace(R.id.scheduled_workout_container, PPScheduledWorkoutFragment.newInstance(workout))
        .commitAllowingStateLoss();

    Button goBtn = (Button) v.findViewById(R.id.go_button);
    Button logBtn = (Button) v.findViewById(R.id.log_workout_button);
    Button editBtn = (Button) v.findViewById(R.id.edit_workout_button);
    Button raceButton = (Button) v.findViewById(R.id.edit_race_button);

    // Visibility is set separately from the listener wiring below, so several buttons can be
    // visible at the same time.
    goBtn.setVisibility(workout.workoutActionGo() ? View.VISIBLE : View.GONE);
    logBtn.setVisibility(workout.workoutActionLog() ? View.VISIBLE : View.GONE);
    editBtn.setVisibility(workout.workoutActionEdit() ? View.VISIBLE : View.GONE);
    raceButton.setVisibility(workout.workoutActionRace() ? View.VISIBLE : View.GONE);


    // This is an else-if chain. For example, a workout with both go and log set shows both
    // buttons, but only the go button becomes bold and clickable.
    if (workout.workoutActionGo()) {
      Log.d(TAG, "WorkoutActionGo");
      FontManager.setTypeface(goBtn, FontManager.OPENSANS_BOLD);
      goBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          RunActivity.startActivity(getActivity(), workout);
          // finish() removes this activity, so leaving the run screen does not come back to this
          // calendar page.
          getActivity().finish();
        }
      });
    } else if (workout.workoutActionLog()) {
      Log.d(TAG, "WorkoutActionLog");
      FontManager.setTypeface(logBtn, FontManager.OPENSANS_BOLD);
      logBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // The log action opens the add form for the scheduled date and does not use
          // completedWorkoutId.
          PPAddEditWorkoutActivity.startActivityForAdd(getActivity(), workout.dateScheduled(),
              "default");
          getActivity().finish();
        }
      });
    } else if (workout.workoutActionEdit()) {
      Log.d(TAG, "WorkoutActionEdit");
      FontManager.setTypeface(editBtn, FontManager.OPENSANS_BOLD);
      editBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          // The edit action passes completedWorkoutId, which is "" when newInstance got no id.
          PPAddEditWorkoutActivity.startActivityForEdit(getActivity(), workout.dateScheduled(),
              completedWorkoutId);
          getActivity().finish();
        }
      });
    } else if (workout.workoutActionRace()) {
      Log.d(TAG, "workoutActionRace");
      FontManager.setTypeface(raceButton, FontManager.OPENSANS_BOLD);
      raceButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          final Activity activity = getActivity();
          // The URL comes from formatting the EDIT_RACE_URL template with the stored user's id and
          // the id argument. Both are read when the button is clicked, not when the view is built.
          final String url = String.format(RuncoachAPI.EDIT_RACE_URL, SharedPrefs.getUser().userId,
              completedWorkoutId);
          final String title = activity.getString(R.string.edit_race);

          PPWebViewActivity.startActivity(activity, url, title, true, false);
          activity.finish();
        }
      });
    }

    return v;
  }

}
