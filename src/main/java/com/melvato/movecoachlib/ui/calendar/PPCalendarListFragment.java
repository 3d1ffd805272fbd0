package com.melvato.movecoachlib.ui.calendar;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.model.WorkoutDay;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.joda.time.Months;

import rx.Observable;
import rx.functions.Actions;
import rx.observables.GroupedObservable;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * A fragment showing the calendar days and their workouts as a scrolling list.
 */

public class PPCalendarListFragment extends Fragment {

    private static final String TAG = "PPCalendarListFragment";
    private static final String ARG_START_DATE = "ARG_START_DATE";
    private static final String ARG_END_DATE = "ARG_END_DATE";

    /**
     * Keys are date strings in App.dateTimeFormatter form, in display order. The adapter is given
     * this same instance, so it is always cleared and refilled in place and never reassigned after
     * onCreateView.
     */
    private LinkedHashMap<String, CalendarItem> calendarItemsMap = new LinkedHashMap<>();

    RecyclerView recyclerView;
    LinearLayoutManager linearLayoutManager;
    CalendarAdapter calendarAdapter;
    LocalDate startDate;
    LocalDate endDate;
    /**
     * Cleared in onPause and replaced in onResume only if unsubscribed. subscribeToWorkouts clears it before adding a
     * new load.
     */
    private CompositeSubscription workoutSubscription = new CompositeSubscription();
    /** Set when the list is placed for a range, so the week-total rows then added place it again. */
    private boolean placeAfterSummaries;

    @SuppressWarnings("unused")
    public static PPCalendarListFragment newInstance(LocalDate startDate, LocalDate endDate) {
        PPCalendarListFragment fragment = new PPCalendarListFragment();
        Bundle args = new Bundle();
        // Joda LocalDate is Serializable, so the range can travel in the arguments Bundle.
        args.putSerializable(ARG_START_DATE, startDate);
        args.putSerializable(ARG_END_DATE, endDate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ppcalendar_list, container, false);

        // The range is read from the arguments every time the view is created. setNewDateRange
        // changes only the fields, not the arguments.
        startDate = (LocalDate) getArguments().getSerializable(ARG_START_DATE);
        endDate = (LocalDate) getArguments().getSerializable(ARG_END_DATE);

        // This must run before the adapter is built, because the adapter keeps a reference to this
        // map.
        calendarItemsMap = initializeCalendarData();

        // Set the adapter
        calendarAdapter = new CalendarAdapter(getContext(), calendarItemsMap,
                new WorkoutDayAdapterDelegate.Callback() {
                    @Override
                    public void onDateNoAssignmentClicked() {
                        App.displayAlertDialog(getActivity(),
                                getString(R.string.calendar_no_assignment), "");
                    }
                });
        calendarAdapter.setHasStableIds(true);

        // The layout root must itself be the RecyclerView, or this cast throws.
        recyclerView = (RecyclerView) view;
        linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(calendarAdapter);

        //scroll to current day
        setRecyclerPosition();

        //subscribe to workouts
        subscribeToWorkouts(startDate, endDate);

        // Add our onScrollListener class to the
        // recyclerViews.
        recyclerView.addOnScrollListener(scrollListener);


        return view;
    }

    /* Scrolls to the date of today, if today is in current months range*/
    private void setRecyclerPosition() {
        placeAfterSummaries = true;
        // If we are in current month
        // Get the children in month
        if (Months.monthsBetween(endDate, App.dateToday().toLocalDate()).getMonths() == 0) {
            // Get the difference from now to startDate
            int dayDifference = Days.daysBetween(startDate, App.dateToday().toLocalDate()).getDays();
            // Put that day's row at the top
            linearLayoutManager.scrollToPositionWithOffset(rowOf(dayDifference), 0);
        } else {
            // Get first months maximum value of days
            int daysInFirstMonth = startDate.dayOfMonth().getMaximumValue();
            // Put the second month's first row at the top
            linearLayoutManager.scrollToPositionWithOffset(rowOf(daysInFirstMonth), 0);
        }
    }

    /** The row of the day that many days after startDate, counting the week-total rows before it. */
    private int rowOf(int days) {
        int row = new ArrayList<>(calendarItemsMap.keySet()).indexOf(startDate.plusDays(days).toString(App.dateTimeFormatter));
        return row == -1 ? days : row;
    }

    /*
     This members job is to listener for
     scroll events on the recyclerview.
     We are listening if we scroll to
     the end of the available calendar items
     so we can expand the period of days we
     would like in the recyclerview.
     */
    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Three cases. Reaching the bottom grows the range by a month and pages the parent
        // forward. Reaching item 0 grows it back by a month and pages backward. Anything else only
        // updates the parent's header date.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int visibleItemCount = linearLayoutManager.getChildCount();
            int totalItemCount = linearLayoutManager.getItemCount();
            int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
            // This uses the last completely visible item, so it is -1 while no row fits fully on
            // screen.
            int lastVisibleItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();

            // If we are are at the end.
            // The sequence is as follows.
            // First we are checking if the visibleItems
            // plus firstVisibleItemPosition is greater than the
            // totalItemCount. That should mean we are at the end.
            if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount
                    /*
                Make sure, that the first visible position
                is not negative.
             */
                    && firstVisibleItemPosition >= 0
                    /*
                    Check if the latest find of total items is
                    bigger or equal to the calendar items map.
                     */
                    && totalItemCount >= calendarItemsMap.size()) {
                // When we have reached the end remove the listener
                // so it does not overfire
                recyclerView.removeOnScrollListener(scrollListener);
                // Add a month to the calendar in it's end date order
                addMonthToCalenderEnd();
                // Scroll the months
                ((PPCalendarFragment) getParentFragment()).scrollMonthForward();
                // Set the listener again
                recyclerView.addOnScrollListener(scrollListener);
                // Down here means we are moving upwards
            } else if (firstVisibleItemPosition == 0) {
                // Remove the listener to not overfire
                recyclerView.removeOnScrollListener(scrollListener);
                // Add an entire month in the back of the
                // calendar
                addMonthToCalendarStart();
                // Convert the calendar to the previous page(a.k.a month)
                ((PPCalendarFragment) getParentFragment()).scrollMonthBackwards();
                // Set listener again
                recyclerView.addOnScrollListener(scrollListener);
            } else {
                // This guards the key-array lookup below against an empty map or a -1 position.
                if (calendarItemsMap.keySet().size() == 0 || lastVisibleItemPosition == -1) {
                    return;
                }
                // Adapter positions line up with the map's insertion order, so position n is the
                // nth key.
                String date = calendarItemsMap.keySet().toArray(new String[0])[lastVisibleItemPosition];
                // Weekly summary rows are keyed by Math.random() text, which always contains a
                // decimal point. Only date keys reach the header.
                if (!date.contains(".")) {
                    // Set the header to be this date
                    ((PPCalendarFragment) getParentFragment()).setVisibleDate(date);
                }
            }

        }
    };

    /*
    When scrolling to the end of the
    recyclerView we need to add a month in the
    "rear end" of the possible calendar data.
     */
    private void addMonthToCalenderEnd() {
        // Create local variable with the day after
        // endDate
        LocalDate firstDay = endDate.plusDays(1);
        // Set new end date to the last day of the next month, as the parent does
        endDate = endDate.plusMonths(1).dayOfMonth().withMaximumValue();
        // While the iterator firstDay is not the last day
        // of new period. Loop
        while (!firstDay.isAfter(endDate)) {
            // create string from date
            String dateString = firstDay.toString(App.dateTimeFormatter);
            // Insert workout day at new date
            calendarItemsMap.put(dateString, new WorkoutDay(dateString));
            // increment firstday 1 day
            firstDay = firstDay.plusDays(1);
        }
        // Refresh the whole list
        calendarAdapter.notifyDataSetChanged();
    }

    /**
     * A LinkedHashMap can only append, so the earlier month is built in a separate map and the old
     * entries are copied after it. For example, with startDate on the 1st of October, lastDay
     * becomes September 30 and 30 keys from September 1 are prepended.
     */
    private void addMonthToCalendarStart(){
        // Create final day date
        LocalDate lastDay = startDate.minusDays(1);
        // Create first date date
        startDate = startDate.minusMonths(1);
        // Create firstDay assigning startDate
        LocalDate newFirstDay = startDate;
        // Create temporary map
        LinkedHashMap<String, CalendarItem> newMap = new LinkedHashMap<>();
        // While newFirstDay is not after lastDay loop
        while (!newFirstDay.isAfter(lastDay)) {
            // Create string
            String dateString = newFirstDay.toString(App.dateTimeFormatter);
            // Put a workout day under dateString
            newMap.put(dateString, new WorkoutDay(dateString));
            // Increment day once
            newFirstDay = newFirstDay.plusDays(1);
        }
        // Append previous map data
        newMap.putAll(calendarItemsMap);
        // Clear up old data
        calendarItemsMap.clear();
        // Append new data
        calendarItemsMap.putAll(newMap);
        // Add insertion in range of minus last months value
        // lastDay month is last months ie.
        // September has 30 days. Lets display from 0, to 29
        // (because of this 30 minus 1), which will be 
        // the equivalent of the previous month in our pager.
        // Which will happen each time we go backwards.
        calendarAdapter.notifyItemRangeInserted(0, Days.daysBetween(startDate, lastDay).getDays() + 1);
    }

    /**
     * This adds one empty WorkoutDay per date from startDate to endDate, with both ends included.
     * If startDate is after endDate, the map is left empty.
     */
    private LinkedHashMap<String, CalendarItem> initializeCalendarData() {

        // Clear all previous values from the current map structure
        calendarItemsMap.clear();

        // Create a cache of start dates and end dates so
        // we can manipulate these.
        LocalDate firstDay = new LocalDate(startDate);
        LocalDate lastDay = new LocalDate(endDate);

        // While the first date isn't after last day
        while (!firstDay.isAfter(lastDay)) {
            // Create string from firstDay date
            String dateString = firstDay.toString(App.dateTimeFormatter);
            // Put workout day into calendarItemsMap
            calendarItemsMap.put(dateString, new WorkoutDay(dateString));
            // Plus a day to the firstDay object
            firstDay = firstDay.plusDays(1);
        }

        return calendarItemsMap;
    }

    /**
     * Rebuilding the map drops any weekly summary rows, so they must be added again after this
     * call. The adapter is only notified when the workout load completes.
     */
    public void setNewDateRange(LocalDate startDate, LocalDate endDate) {
        this.startDate = startDate;
        this.endDate = endDate;
        initializeCalendarData();
        // When today is less than a whole month away from endDate, in either direction, the list
        // scrolls to today's row. For example, with startDate on August 1 and today on September
        // 15, that is the day 45 days on. Otherwise it scrolls to the first day of the second
        // month, 31 days on for an August start. Week-total rows before the day add to its row.
        setRecyclerPosition();
        subscribeToWorkouts(startDate, endDate);

    }

    /**
     * Each summary is inserted right after the day whose key matches its date string, ignoring
     * case. Summaries with no matching day are dropped. Calling this again keeps the earlier
     * summary rows and adds new ones.
     */
    public void addWeeklySummaries(List<WeeklySummary> weeklySummaries) {
        LinkedHashMap<String, CalendarItem> tempMap = new LinkedHashMap<>();
        for (Map.Entry<String, CalendarItem> item : calendarItemsMap.entrySet()) {
            tempMap.put(item.getKey(), item.getValue());
            for (WeeklySummary summary : weeklySummaries) {
                if (item.getKey().equalsIgnoreCase(summary.getDateString())) {
                    tempMap.put("" + Math.random(), summary);
                }
            }
        }
        // The same instance is refilled because the adapter holds this map.
        calendarItemsMap.clear();
        calendarItemsMap.putAll(tempMap);
        calendarAdapter.notifyDataSetChanged();
        if (placeAfterSummaries) {
            setRecyclerPosition();
            placeAfterSummaries = false;
        }
    }

    /**
     * Populate the calendar with workouts that are in the current range
     */
    public void subscribeToWorkouts(LocalDate startDate, LocalDate endDate) {

        final CompletedWorkoutRepository completedWorkoutRepository = new
                CompletedWorkoutRepository();
        final ScheduledWorkoutRepository scheduledWorkoutRepository = new
                ScheduledWorkoutRepository();

        // Clearing unsubscribes any earlier load, so only one load writes to the map at a time.
        workoutSubscription.clear();
        workoutSubscription.add(
                Observable.combineLatest(completedWorkoutRepository
                                .rXGetAllCompletedWorkoutsBetweenDates(startDate.toDateTimeAtStartOfDay(),
                                        endDate.toDateTimeAtStartOfDay()),
                        scheduledWorkoutRepository
                                .rXGetAllScheduledWorkoutsBetweenDates(startDate.toDateTimeAtStartOfDay(),
                                        endDate.toDateTimeAtStartOfDay()),
                        (completed, scheduled) -> {
                            // first() makes this a one-time read, so later emissions from either
                            // repository are not shown. If either source completes without
                            // emitting, first() signals an error instead.
                            List<Workout> workouts = new ArrayList<>();
                            workouts.addAll(completed);
                            workouts.addAll(scheduled);
                            return workouts;
                        })
                        .first()
                        .flatMap(workouts -> {
                            return Observable.from(workouts);
                        })
                        .observeOn(Schedulers.computation())
                        .groupBy(Workout::dateScheduled)
                        .flatMap(GroupedObservable::toList)
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnNext(workouts -> {
                            // groupBy never emits an empty group, so get(0) exists. Every
                            // dateScheduled must be a key holding a WorkoutDay, or this throws and
                            // the stream ends in the error handler. The day's lists are reset
                            // first so a reload does not duplicate entries.
                            String date = workouts.get(0).dateScheduled();
                            ((WorkoutDay) calendarItemsMap.get(date)).setCompletedWorkouts(new ArrayList<>());
                            ((WorkoutDay) calendarItemsMap.get(date)).setScheduledWorkouts(new ArrayList<>());
                            for (Workout workout : workouts) {
                                // Any Workout that is not a CompletedWorkout is cast to
                                // ScheduledWorkout.
                                if (workout instanceof CompletedWorkout) {
                                    ((WorkoutDay) calendarItemsMap.get(date)).addCompletedWorkout(
                                            (CompletedWorkout) workout);
                                } else {
                                    ((WorkoutDay) calendarItemsMap.get(date)).addScheduledWorkout(
                                            (ScheduledWorkout) workout);
                                }
                            }
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Actions.empty(), (throwable) -> {
                            // Errors are printed, and the whole list is refreshed.
                            throwable.printStackTrace();
                            calendarAdapter.notifyDataSetChanged();
                        }, () -> {
                            // This runs on the main thread after every day has been filled. The
                            // map itself is also written on the main thread.
                            calendarAdapter.notifyItemRangeChanged(0, calendarItemsMap.size());
                        })
        );
    }

    /*
    * ==================================================================
    * LIFECYCLE OVERRIDES
    * ==================================================================
    * */

    @Override
    public void onResume() {
        super.onResume();
        if (workoutSubscription.isUnsubscribed()) {
            workoutSubscription = new CompositeSubscription();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // This unsubscribes any load still running, so it stops touching the map after pause. It
        // is not restarted in onResume.
        workoutSubscription.clear();
    }
}
