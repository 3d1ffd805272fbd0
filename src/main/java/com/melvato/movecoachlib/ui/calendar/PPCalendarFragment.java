/*
 * Shows a month header with back and forward buttons and hosts a tagged child list fragment that
 * displays the calendar for the range startDate to endDate. Every range change first creates the
 * child or updates its range, then starts two fetches. Workouts come back through a callback that
 * tells the child to subscribe to workouts for that range, but only while the fragment is not
 * paused. Weekly summaries arrive through an Rx subscription that onPause clears.
 * scrollMonthForward and scrollMonthBackwards widen the range by one month at either end and fetch
 * only that month. AdjustScheduleMenu opens schedule web pages for the current user.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.WeeklySummary;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.FetchWeeklySummaries;
import com.melvato.movecoachlib.repository.FetchWorkoutsBetweenDates;
import com.melvato.movecoachlib.repository.SyncDeletedWorkouts;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.DateTimeFormat;

import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * Displays a month calendar of workouts and weekly summaries.
 */
public class PPCalendarFragment extends PPBaseFragment {
    private static final String TAG = "PPCalendarFragment";

    /**
     * Tag used to find the child list fragment; every hand-off of results or ranges looks the
     * child up by it.
     */
    private static final String CALENDAR_LIST_FRAGMENT_TAG = "CALENDAR_LIST_FRAGMENT_TAG";
    private static final String GET_WORKOUT_LIST_REQUEST_GROUP = "GET_WORKOUT_LIST_REQUEST_GROUP";

    /**
     * Bundle keys used to restore the display date and the loaded range after recreation.
     */
    private static final String STATE_DISPLAY_DATE = "STATE_DISPLAY_DATE";
    private static final String STATE_START_DATE = "STATE_START_DATE";
    private static final String STATE_END_DATE = "STATE_END_DATE";


    /**
     * Date whose month the header shows; the back and forward buttons compute the new range
     * relative to it.
     */
    private DateTime mDisplayDate;
    /**
     * First and last day of the range handed to the child; the scroll methods move these ends
     * outward.
     */
    private LocalDate startDate;
    private LocalDate endDate;

    TextView dateLabel;
    TextView mLastActivity;

    private SyncDeletedWorkouts syncDeletedWorkouts = new SyncDeletedWorkouts();
    private FetchWorkoutsBetweenDates fetchWorkoutsBetweenDates = new FetchWorkoutsBetweenDates();
    private FetchWeeklySummaries fetchWeeklySummaries = new FetchWeeklySummaries();

    /**
     * Holds the weekly summary requests so onPause can cancel them together.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ppcalendar, container, false);

        Button dateBackButton = (Button) view.findViewById(R.id.date_back);
        View dateIcon = view.findViewById(R.id.date_icon);
        dateLabel = (TextView) view.findViewById(R.id.date_label);
        Button dateForwardButton = (Button) view.findViewById(R.id.date_forward);
        View adjustScheduleWrapper = view.findViewById(R.id.adjust_schedule_wrapper);
        mLastActivity = (TextView) view.findViewById(R.id.last_activity);
        View fullSchedule = view.findViewById(R.id.full_schedule);
        View calendarIcon = view.findViewById(R.id.calendar_icon);


        FontManager.setTypeface(calendarIcon, FontManager.FONTAWESOME);
        FontManager.setTypeface(dateBackButton, FontManager.FONTAWESOME);
        FontManager.setTypeface(dateIcon, FontManager.FONTAWESOME);
        FontManager.setTypeface(dateLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(dateForwardButton, FontManager.FONTAWESOME);
        FontManager.setTypeface(adjustScheduleWrapper, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(fullSchedule, FontManager.OPENSANS_SEMIBOLD);

        // The fallbacks below cover a bundle that lacks a key, and they match the defaults used on
        // a first start.
        if (savedInstanceState != null) {
            // If no date was saved, today's string from App is parsed instead.
            String displayDate = savedInstanceState.getString(STATE_DISPLAY_DATE, App.today());
            mDisplayDate = DateTime.parse(displayDate, App.dateTimeFormatter);
            startDate = (LocalDate) savedInstanceState.getSerializable(STATE_START_DATE);
            endDate = (LocalDate) savedInstanceState.getSerializable(STATE_END_DATE);

            if (startDate == null) {
                // Default range is two whole months: the first day of the previous month through
                // the last day of the current month.
                startDate = new LocalDate(App.dateToday()).minusMonths(1).dayOfMonth().withMinimumValue();
            }

            if (endDate == null) {
                endDate = new LocalDate(App.dateToday()).dayOfMonth().withMaximumValue();
            }
        }
        else {
            mDisplayDate = App.dateToday();
            startDate = new LocalDate(App.dateToday()).minusMonths(1).dayOfMonth().withMinimumValue();
            endDate = new LocalDate(App.dateToday()).dayOfMonth().withMaximumValue();
        }

        // The header shows the full month name and a four-digit year.
        dateLabel.setText(mDisplayDate.toString(DateTimeFormat.forPattern("MMMM yyyy")));

        updateLastActivityDate();

        dateBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the display date in month M, the range becomes the first day of M-2 through
                // the last day of M-1. The display date moves to the last day of M-1, so the next
                // press steps back from there.
                startDate = new LocalDate(mDisplayDate).minusMonths(2).dayOfMonth().withMinimumValue();
                endDate = new LocalDate(mDisplayDate).minusMonths(1).dayOfMonth().withMaximumValue();
                mDisplayDate = endDate.toDateTimeAtStartOfDay();

                setNewDateRangeForFragment(startDate, endDate);
                getWorkoutsFromWebForDateRange(startDate, endDate);
                getWeeklySummariesFromWebForDateRange(startDate, endDate);

                dateLabel.setText(endDate.toString(DateTimeFormat.forPattern("MMMM yyyy")));
            }
        });

        dateForwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the display date in month M, the range becomes the first day of M through
                // the last day of M+1, and the header then shows M+1. Both buttons thus load two
                // months and show the later one.
                startDate = new LocalDate(mDisplayDate).dayOfMonth().withMinimumValue();
                endDate = startDate.plusMonths(1).dayOfMonth().withMaximumValue();
                mDisplayDate = endDate.toDateTimeAtStartOfDay();

                setNewDateRangeForFragment(startDate, endDate);
                getWorkoutsFromWebForDateRange(startDate, endDate);
                getWeeklySummariesFromWebForDateRange(startDate, endDate);

                dateLabel.setText(endDate.toString(DateTimeFormat.forPattern("MMMM yyyy")));
            }
        });

        adjustScheduleWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager();
                // The menu is attached to the child fragment manager under its own tag.
                new AdjustScheduleMenu().show(getChildFragmentManager(), AdjustScheduleMenu.TAG);
            }
        });

        fullSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The schedule URL is a format string filled with the stored user's id.
                String url = String.format(RuncoachAPI.FULL_SCHEDULE_URL, SharedPrefs.getUser().userId);
                PPWebViewActivity.startActivity(getActivity(), url, getString(R.string.calendar_full_schedule));
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Stored as a string in App.dateTimeFormatter, the same format onCreateView parses; the
        // LocalDate range goes in as Serializable values.
        savedInstanceState.putString(STATE_DISPLAY_DATE, mDisplayDate.toString(App.dateTimeFormatter));

        savedInstanceState.putSerializable(STATE_START_DATE, startDate);
        savedInstanceState.putSerializable(STATE_END_DATE, endDate);
    }

    @Override
    public void onPause() {
        super.onPause();
        // clear unsubscribes pending summary requests so none reach a paused fragment, yet it
        // leaves the composite usable for the requests onResume adds.
        subscriptions.clear();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs first on each resume, before the child is set up and the range is fetched again.
        syncDeletedWorkouts.execute();

        // The child must exist before results arrive, because both result paths drop data when the
        // tagged child is not found.
        setNewDateRangeForFragment(startDate, endDate);

        getWorkoutsFromWebForDateRange(startDate, endDate);
        getWeeklySummariesFromWebForDateRange(startDate, endDate);
    }

    /**
     * Changes only the display date and the header, not the loaded range; the next back or forward
     * press counts from this date.
     */
    public void setVisibleDate(String date) {
        mDisplayDate = DateTime.parse(date, App.dateTimeFormatter);

        dateLabel.setText(mDisplayDate.toString(DateTimeFormat.forPattern("MMMM yyyy")));
    }
    public void scrollMonthForward() {
        // Keep the range ending on the last day of the month, also after shorter months
        endDate = endDate.plusMonths(1).dayOfMonth().withMaximumValue();

        // Fetches only the newly added month, from its first day through endDate, while startDate
        // stays put so the range grows.
        getWorkoutsFromWebForDateRange(endDate.dayOfMonth().withMinimumValue(), endDate);
        getWeeklySummariesFromWebForDateRange(endDate.dayOfMonth().withMinimumValue(), endDate);
    }

    public void scrollMonthBackwards() {
        // startDate is always the first of a month, so going back a month keeps it on day one;
        // only that new month is fetched.
        startDate = startDate.minusMonths(1);

        getWorkoutsFromWebForDateRange(startDate, startDate.dayOfMonth().withMaximumValue());
        getWeeklySummariesFromWebForDateRange(startDate, startDate.dayOfMonth().withMaximumValue());
    }

    private void getWeeklySummariesFromWebForDateRange(LocalDate startDate, LocalDate endDate) {

        // Both ends are passed as midnight, so the end is the start of the last day. The
        // subscription joins the composite, and errors are only printed.
        subscriptions.add(fetchWeeklySummaries.execute(startDate.toDateTimeAtStartOfDay(), endDate.toDateTimeAtStartOfDay())
            .subscribe(new Action1<List<WeeklySummary>>() { // onNext
                @Override
                public void call(List<WeeklySummary> weeklySummaries) {
                    setWeeklySummariesForFragment(weeklySummaries);
                }
            }, new Action1<Throwable>() { // onError
                @Override
                public void call(Throwable throwable) {
                    throwable.printStackTrace();
                }
            }));
    }

    private void setWeeklySummariesForFragment(final List<WeeklySummary> weeklySummaries) {
        // Summaries that arrive while no child list fragment exists are dropped.
        if (getChildFragmentManager().findFragmentByTag(CALENDAR_LIST_FRAGMENT_TAG) != null) {
            ((PPCalendarListFragment) getChildFragmentManager().findFragmentByTag(CALENDAR_LIST_FRAGMENT_TAG)).addWeeklySummaries(weeklySummaries);
        }
    }

    private void getWorkoutsFromWebForDateRange(final LocalDate startDate, final LocalDate endDate) {
        // This request is not held in the subscriptions, so the callback relies on the isPaused
        // check instead of being cancelled.
        fetchWorkoutsBetweenDates.execute(startDate.toDateTimeAtStartOfDay(), endDate.toDateTimeAtStartOfDay(), new FetchWorkoutsBetweenDates.Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> workoutMap) {
                // Might have paused by the time it gets here
                if (!isPaused()) {
                    PPCalendarListFragment f = (PPCalendarListFragment) getChildFragmentManager().findFragmentByTag(CALENDAR_LIST_FRAGMENT_TAG);
                    if (f != null) {
                        // The child receives the range rather than the result map and subscribes
                        // to workouts for that range itself.
                        f.subscribeToWorkouts(startDate, endDate);
                    }
                }
            }

            @Override
            public void onError(FetchWorkoutsBetweenDates.Error error) {
            }
        });
    }

    private void setNewDateRangeForFragment(LocalDate startDate, LocalDate endDate) {
        // The first call creates the child with the range through newInstance.
        // commitAllowingStateLoss does not throw if the state has already been saved. Later calls
        // hand the new range to the existing child.
        if (getChildFragmentManager().findFragmentByTag(CALENDAR_LIST_FRAGMENT_TAG) == null) {
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                    .replace(R.id.calendar_list_container,
                            PPCalendarListFragment.newInstance(startDate, endDate),
                            CALENDAR_LIST_FRAGMENT_TAG)
                    .commitAllowingStateLoss();
        }
        else {
            ((PPCalendarListFragment) getChildFragmentManager().findFragmentByTag(CALENDAR_LIST_FRAGMENT_TAG)).setNewDateRange(startDate, endDate);
        }
    }

    public void updateLastActivityDate() {
        // An empty stored value hides the label. Otherwise the date is parsed with
        // App.dateTimeFormatter and shown as month name and day.
        String lastDate = SharedPrefs.lastActivityDate();
        if (lastDate.length() > 0) {
            DateTime dt = DateTime.parse(lastDate, App.dateTimeFormatter);
            String prettyDate = dt.toString(DateTimeFormat.forPattern("MMMM d"));

            mLastActivity.setText(getString(R.string.calendar_last_activity, prettyDate));
            mLastActivity.setVisibility(View.VISIBLE);
        }
        else {
            mLastActivity.setVisibility(View.GONE);
        }
    }

    // AdjustScheduleMenu //////////////////////////////////////////////////////////////////////////

    public static class AdjustScheduleMenu extends DialogFragment {
        public static final String TAG = "AdjustScheduleMenu";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // which is the index of the tapped entry in the calendar_adjust_schedule_options
            // array, so the case order must match that array's order.
            builder.setItems(R.array.calendar_adjust_schedule_options, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case 0:
                            // Each case fills its URL with the stored user's id; this one also
                            // passes an empty string as a second argument.
                            String recalculateSchedulerURL =
                                    String.format(RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW, SharedPrefs.getUser().userId, "");
                            PPWebViewActivity.startActivity(getActivity(), recalculateSchedulerURL, getString(R.string.recalculate_schedule));
                            break;
                        case 1:
                            String restartScheduleURL =
                                    String.format(RuncoachAPI.RESTART_SCHEDULE_URL, SharedPrefs.getUser().userId);
                            // Cases 1 to 5 use the five-argument startActivity with true and
                            // false, while case 0 uses the three-argument form.
                            PPWebViewActivity.startActivity(getActivity(), restartScheduleURL, getString(R.string.restart_schedule), true, false);
                            break;
                        case 2:
                            String addInactivityURL =
                                    String.format(RuncoachAPI.ADD_INACTIVITY_URL, SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), addInactivityURL, getString(R.string.inactivity_period), true, false);
                            break;
                        case 3:
                            String addGoalURL = String.format(RuncoachAPI.ADD_GOAL_URL, SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), addGoalURL, getString(R.string.add_edit_goal), true, false);
                            break;
                        case 4:
                            String addRaceURL =
                                    String.format(RuncoachAPI.ADD_RACE_URL, SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), addRaceURL, getString(R.string.add_edit_race), true, false);
                            break;
                        case 5:
                            String changePrefsURL =
                                    String.format(RuncoachAPI.SCHEDULE_HISTORY_URL, SharedPrefs.getUser().userId);
                            PPWebViewActivity.startActivity(getActivity(), changePrefsURL, getString(R.string.change_preferences), true, false);
                            break;
                    }
                }
            });
            AlertDialog dlg = builder.create();
            // Lets a tap outside the list dismiss the dialog without choosing an entry.
            dlg.setCanceledOnTouchOutside(true);
            return dlg;
        }
    }
}
