/*
 * Renders one calendar day cell in a RecyclerView whose data is an insertion-ordered map of
 * calendar items, and is picked for a position only when the item there is a WorkoutDay.
 * onCreateViewHolder inflates the cell and its WorkoutDayViewHolder, which caches child views,
 * sets fonts and owns the show-more toggle. onBindViewHolder then fills the cell: weekday and date
 * text, one ActivityView row per completed workout (rows past the third start hidden), the first
 * scheduled workout's name, a checkmark and the add button. Clicks open race editing, workout
 * summary, scheduled workout or log screens, or report to the Callback when the day has no
 * scheduled workout.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.model.WorkoutDay;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.AdapterDelegate;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Adapter delegate for map-backed lists; the map keys are never read, only the values by position.
 */
public class WorkoutDayAdapterDelegate implements AdapterDelegate<LinkedHashMap<String,CalendarItem>> {
    private static final String TAG = WorkoutDayAdapterDelegate.class.getSimpleName();
    private Context context;
    private Callback callback;

    public WorkoutDayAdapterDelegate(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Maps an adapter position onto the map's values in insertion order by copying all values into
     * a new array on each call; an index outside 0..size-1 throws ArrayIndexOutOfBoundsException.
     */
    private CalendarItem getByIndex(LinkedHashMap<String,CalendarItem> hMap,int index) {
        return hMap.values().toArray(new CalendarItem[0])[index];
    }

    @Override
    public boolean isForViewType(@NonNull LinkedHashMap<String,CalendarItem> items, int position) {
        // Claims the position only when its value is a WorkoutDay, so other CalendarItem types
        // fall through to other delegates.
        return getByIndex(items,position) instanceof WorkoutDay;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent) {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_ppcalendarday, parent, false);
        return new WorkoutDayViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull LinkedHashMap<String,CalendarItem> items,
                                 int position,
                                 @NonNull RecyclerView.ViewHolder holder) {
        // The cast depends on isForViewType having routed only WorkoutDay positions here; any
        // other item would throw ClassCastException.
        WorkoutDay workoutDay = (WorkoutDay)getByIndex(items,position);
        WorkoutDayViewHolder vh = (WorkoutDayViewHolder) holder;

        String date = workoutDay.getDate();
        List<CompletedWorkout> workoutList = workoutDay.getCompletedWorkouts();

        // The day's date string must match App.dateTimeFormatter; "EE" gives the short weekday
        // name and "M/dd" gives month without and day with a leading zero, such as 3/05.
        LocalDateTime dt = LocalDateTime.parse(date, App.dateTimeFormatter);
        String weekday = dt.toString(DateTimeFormat.forPattern("EE"));
        String day = dt.toString(DateTimeFormat.forPattern("M/dd"));

        vh.mWeekday.setText(weekday);
        vh.mDay.setText(day);

        // Holders are recycled, so rows from a previously bound day must be cleared or they would
        // pile up in the container.
        vh.mActivityContainer.removeAllViews();

        // Only the first scheduled workout of the day is shown
        ScheduledWorkout scheduledWorkout = null;
        // Stays empty unless a completed workout is marked as completing the assignment; with
        // several such workouts the last one in the list wins, and a non-empty value shows the
        // checkmark.
        String assignmentCompletedId = "";

        int completedWorkoutCount = 0;

        if (workoutList != null) {
            for (Workout workout : workoutList) {
                // Only items reporting isCompleted are counted and drawn, so the count drives both
                // the hidden rows and the "more" label.
                if (workout.isCompleted()) {
                    completedWorkoutCount++;

                    final CompletedWorkout completedWorkout = (CompletedWorkout) workout;
                    final ActivityView activityView = new ActivityView(context, completedWorkout);

                    // From the fourth completed workout on, rows start hidden; the "more" label in
                    // the view holder reveals them.
                    if (completedWorkoutCount > 3) {
                        activityView.setVisibility(View.GONE);
                    }

                    // Races open the edit page in a web view, built from the current user's id and
                    // the workout id; other workouts open the summary screen.
                    if (completedWorkout.isRace()) {
                        activityView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Context context = v.getContext();
                                String url = String.format(RuncoachAPI.EDIT_RACE_URL, SharedPrefs.getUser().userId, completedWorkout.id());
                                String title = context.getString(R.string.edit_race);
                                PPWebViewActivity.startActivity(context, url, title, true, false);
                            }
                        });
                    } else {
                        activityView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                WorkoutSummaryActivity.startWorkoutSummary(v.getContext(),completedWorkout.id(),true,false);
                            }
                        });
                    }

                    vh.mActivityContainer.addView(activityView);

                    if (completedWorkout.assignmentCompleted()) {
                        assignmentCompletedId = completedWorkout.id();
                    }

                }
            }
        }

        // Assumes getScheduledWorkouts never returns null; an empty list leaves scheduledWorkout
        // null.
        if (!workoutDay.getScheduledWorkouts().isEmpty()) {
            scheduledWorkout = workoutDay.getScheduledWorkouts().get(0);
        }

        // A type name equal to the text "null" is handled like having no scheduled workout: the
        // name is hidden and the cell click goes to the callback.
        if (scheduledWorkout != null && !scheduledWorkout.workoutTypeName().equals("null")) {
            vh.mActivityName.setText(scheduledWorkout.workoutTypeName());
            vh.mActivityName.setVisibility(View.VISIBLE);

            // Final copies are needed so the anonymous listener can capture the values.
            final ScheduledWorkout finalScheduledWorkout = scheduledWorkout;
            final String finalAssignmentCompletedId = assignmentCompletedId;
            vh.mDateCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPCalendarScheduledWorkoutActivity.startActivity(v.getContext(), finalScheduledWorkout, finalAssignmentCompletedId);
                }
            });

        } else {
            vh.mActivityName.setVisibility(View.GONE);

            // Without a usable scheduled workout, the click is passed to the host through
            // Callback.
            vh.mDateCell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onDateNoAssignmentClicked();
                }
            });
        }

        vh.mCheckmark.setVisibility(assignmentCompletedId.length() > 0 ? View.VISIBLE : View.GONE);

        // The label counts only hidden rows: with 5 completed workouts it shows 5 - 3 = 2.
        if (completedWorkoutCount > 3) {
            vh.mMore.setText(context.getString(R.string.calendar_day_more, completedWorkoutCount - 3));
            vh.mMore.setVisibility(View.VISIBLE);
        } else {
            vh.mMore.setVisibility(View.GONE);
        }

        // Days after the current moment get no add button; today and past days can log a workout
        // for the raw date string.
        if (dt.isAfter(LocalDateTime.now())) {
            vh.mAdd.setVisibility(View.GONE);
        } else {
            vh.mAdd.setVisibility(View.VISIBLE);
            vh.mAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PPCalendarLogActivity.startActivity(v.getContext(), date);
                }
            });
        }
    }


    /**
     * Looks up the child views and sets fonts once per inflated cell, so binding only sets content
     * and visibility.
     */
    public class WorkoutDayViewHolder extends RecyclerView.ViewHolder {
        public final View mDateCell;
        public final View mCheckmark;
        public final TextView mWeekday;
        public final TextView mDay;
        public final TextView mActivityName;
        public final LinearLayout mActivityContainer;
        public final TextView mMore;
        public final TextView mAdd;

        public WorkoutDayViewHolder(View view) {
            super(view);

            mDateCell = view.findViewById(R.id.date_cell);
            mCheckmark = view.findViewById(R.id.date_checkmark);
            mWeekday = (TextView) view.findViewById(R.id.date_weekday);
            mDay = (TextView) view.findViewById(R.id.date_day);
            mActivityName = (TextView) view.findViewById(R.id.date_activity);
            mActivityContainer = (LinearLayout) view.findViewById(R.id.activity_container);
            mMore = (TextView) view.findViewById(R.id.calendar_day_more);
            mAdd = (TextView) view.findViewById(R.id.calendar_day_add);

            FontManager.setTypeface(mCheckmark,FontManager.FONTAWESOME);
            FontManager.setTypeface(mWeekday,FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(mDay,FontManager.OPENSANS_BOLD);
            FontManager.setTypeface(mActivityName,FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(mMore,FontManager.OPENSANS_SEMIBOLD);
            FontManager.setTypeface(mAdd,FontManager.OPENSANS_BOLD);

            // Toggles the workouts beyond the first three between shown and hidden
            mMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Stays true only when every row from index 3 on was hidden before the click,
                    // meaning all are now shown; any row that gets hidden makes it false.
                    boolean toggle = true;
                    int i=3;

                    // Rows 0-2 are never touched; each later row flips its visibility. With 5
                    // rows, the first click shows rows 3 and 4 and sets "less", and the next click
                    // hides them again.
                    for(; i<mActivityContainer.getChildCount(); i++) {
                        View child = mActivityContainer.getChildAt(i);

                        if (child.getVisibility() == View.GONE) {
                            child.setVisibility(View.VISIBLE);
                        } else {
                            child.setVisibility(View.GONE);
                            toggle = false;
                        }
                    }

                    if (toggle) {
                        mMore.setText(R.string.calendar_day_less);

                    } else {
                        // After the loop i equals the child count, so i - 3 is the number of
                        // hidden rows, such as 2 for 5 rows.
                        mMore.setText(App.getContext().getString(R.string.calendar_day_more, i - 3));
                    }
                }
            });
        }
    }

    /**
     * One row for a completed workout: name plus a stats line, highlighted when it completed the
     * assignment.
     */
    public static class ActivityView extends LinearLayout {
        public ActivityView(Context context, CompletedWorkout workout) {
            super(context);
            // Inflates into this LinearLayout, so v is this view and the lookups below search its
            // new children.
            View v = View.inflate(context, R.layout.fragment_ppcalendaractivity, this);

            TextView activityNameView = (TextView)v.findViewById(R.id.activity_name);
            TextView activityStatsView = (TextView)v.findViewById(R.id.activity_stats);

            activityNameView.setText(workout.workoutTypeName());

            String distance = MeasureUtils.stringWithMeasureType(
                    MeasureUtils.Type.Distance,
                    MeasureUtils.Units.Default,
                    workout.totalDistance(),
                    false);

            String time = MeasureUtils.stringWithMeasureType(
                    MeasureUtils.Type.Time,
                    MeasureUtils.Units.Default,
                    workout.totalSeconds(),
                    false);

            String stats = "";

            // Both values give the combined distance/time string, only a positive duration gives
            // the time, only a non-zero distance gives the distance, and neither gives an empty
            // line.
            if (workout.totalDistance() != 0 && workout.totalSeconds() > 0) {
                stats = context.getString(R.string.calendar_day_stats,
                        distance,
                        time);

            } else if (workout.totalSeconds() > 0) {
                stats = time;

            } else if (workout.totalDistance() != 0) {
                stats = distance;

            }

            activityStatsView.setText(stats);

            // A workout that completed the assignment gets the header colour and a bold font on
            // the whole row; the others use semibold.
            if (workout.assignmentCompleted()) {
                int color = ContextCompat.getColor(App.getContext(),R.color.generic_header);
                activityNameView.setTextColor(color);
                activityStatsView.setTextColor(color);
                FontManager.setTypeface(v,FontManager.OPENSANS_BOLD);
            } else {
                FontManager.setTypeface(v,FontManager.OPENSANS_SEMIBOLD);
            }
        }
    }

    /**
     * Implemented by the host to react to taps on a day whose first scheduled workout is missing
     * or has the type name "null".
     */
    public interface Callback {
        void onDateNoAssignmentClicked();
    }

}
