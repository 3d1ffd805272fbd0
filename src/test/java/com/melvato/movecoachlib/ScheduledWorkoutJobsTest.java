/*
 * Opens scheduled workouts from the training calendar in Robolectric on a fixed phone-sized
 * screen, and checks where each day's action leads. Both tests sign in, switch to the calendar tab
 * and take the list from a child fragment of the calendar, then wait until the wanted day's row
 * shows the expected label. open taps that day's date cell and builds the day screen from the
 * captured intent. act then taps one action button and returns the intent it starts, which the
 * tests check for its target screen and extras.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.ui.calendar.PPCalendarFragment;
import com.melvato.movecoachlib.ui.calendar.PPCalendarScheduledWorkoutActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A scheduled workout opened from the calendar, and its action. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ScheduledWorkoutJobsTest {

    @Test
    public void scheduledWorkoutShowsItsPlanAndItsActionOpensTheRightScreen() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        main.onClickMenuBarTrainingCalendar(main.findViewById(R.id.menubar_training_calendar));
        // The calendar fragment is looked up by class among the main activity's fragments. The
        // list is the view of the calendar's child fragment tagged CALENDAR_LIST_FRAGMENT_TAG.
        PPCalendarFragment calendar = CalendarJobsTest.find(main.getSupportFragmentManager().getFragments(), PPCalendarFragment.class);
        final RecyclerView list = (RecyclerView) calendar.getChildFragmentManager().findFragmentByTag("CALENDAR_LIST_FRAGMENT_TAG").getView();
        final LocalDate today = LocalDate.now();
        // Rows are matched by an M/dd label, so a day is found by month and day only.
        Device.waitFor("the calendar's workouts", () -> CalendarJobsTest.dayTexts(list, today.toString("M/dd")).contains("Run"));

        // today's run of alice's plan: its texts, and Go opens the run tracker with it
        Activity day = open(main, list, today);
        List<String> texts = AppStartTest.texts(day.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(today.toString("MMMM d, yyyy")));
        assertTrue(texts.toString(), texts.contains("10 minutes effort 3") && texts.contains("30 minutes effort 4"));
        Intent next = act(day, R.id.go_button);
        assertEquals(RunActivity.class.getName(), next.getComponent().getClassName());
        // its main part of 4 miles, split by the mile, both in metres as the tracker counts
        Stage main4 = ((ScheduledWorkout) next.getParcelableExtra("EXTRA_WORKOUT")).stages().get(1);
        // Distances are compared in metres: 4 miles × 1609.344 = 6437.376, within 1e-6, and the
        // split is one mile, 1609.344 metres.
        assertEquals(4 * 1609.344, main4.limitValue(), 1e-6);
        assertEquals(1609.344, main4.splitDistance(), 1e-6);

        // four days ago (the planned bike ride, nothing logged): Log opens the add page for that day
        LocalDate missed = today.minusDays(4);
        next = act(open(main, list, missed), R.id.log_workout_button);
        assertEquals(PPAddEditWorkoutActivity.class.getName(), next.getComponent().getClassName());
        // Only the first ten characters, the yyyy-MM-dd part, are compared, so any time of day in
        // the extra is ignored.
        assertEquals(missed.toString("yyyy-MM-dd"), next.getStringExtra(PPAddEditWorkoutActivity.EXTRA_DATE).substring(0, 10));
        assertEquals("add", next.getStringExtra(PPAddEditWorkoutActivity.EXTRA_STATUS));

        // three days ago (the planned run, done by the seeded run 103): Edit opens that workout's page
        next = act(open(main, list, today.minusDays(3)), R.id.edit_workout_button);
        assertEquals(PPAddEditWorkoutActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("edit", next.getStringExtra(PPAddEditWorkoutActivity.EXTRA_STATUS));
        // The workout ID is compared as a string, because the extra is read with getStringExtra.
        assertEquals("103", next.getStringExtra(PPAddEditWorkoutActivity.EXTRA_WORKOUT_ID));
    }

    @Test
    public void raceDayWithItsResultOpensTheEditRacePage() throws Exception {
        // jack's goal race two days ago, raced (log 113): the plan day's Race action edits that race
        final PPMainActivity main = Device.signIn("jack@example.com", "jack123");
        main.onClickMenuBarTrainingCalendar(main.findViewById(R.id.menubar_training_calendar));
        PPCalendarFragment calendar = CalendarJobsTest.find(main.getSupportFragmentManager().getFragments(), PPCalendarFragment.class);
        final RecyclerView list = (RecyclerView) calendar.getChildFragmentManager().findFragmentByTag("CALENDAR_LIST_FRAGMENT_TAG").getView();
        final LocalDate raceDay = LocalDate.now().minusDays(2);
        Device.waitFor("the race day", () -> CalendarJobsTest.dayTexts(list, raceDay.toString("M/dd")).contains("Race"));

        Intent next = act(open(main, list, raceDay), R.id.edit_race_button);
        assertEquals(PPWebViewActivity.class.getName(), next.getComponent().getClassName());
        String url = next.getStringExtra("EXTRA_URL");
        // The URL is compared whole, so the page, both IDs and the order of the query parameters
        // must all match.
        assertEquals(Device.baseUrl() + "mobileWeb.php?page=editRace&uid=10&raceId=113", url);
    }

    private static Activity open(PPMainActivity main, RecyclerView list, LocalDate date) throws Exception {
        // Taps the date cell in that day's row. The intent this starts is read back from the main
        // activity instead of being run.
        CalendarJobsTest.dayRow(list, date.toString("M/dd")).findViewById(R.id.date_cell).performClick();
        Intent intent = Device.nextStarted(main);
        assertEquals(PPCalendarScheduledWorkoutActivity.class.getName(), intent.getComponent().getClassName());
        // The day screen is built from the captured intent, so it gets the same extras the
        // calendar sent.
        Activity day = Robolectric.buildActivity(PPCalendarScheduledWorkoutActivity.class, intent).setup().get();
        // A short pause lets the day screen fill in before its texts and buttons are read.
        Device.settle(200);
        return day;
    }

    /** Taps the one action the day shows; returns the screen it opens. */
    private static Intent act(Activity day, int button) throws Exception {
        View b = day.findViewById(button);
        // The action must be visible, which checks that the day offers this action rather than
        // another.
        assertEquals(View.VISIBLE, b.getVisibility());
        b.performClick();
        Intent next = Device.nextStarted(day);
        // The day screen is expected to close itself once it has started the next screen.
        assertTrue(day.isFinishing());
        return next;
    }
}
