/*
 * Robolectric test that logs a walk through the add-workout web page and follows it into the
 * calendar and into Today's distance. Robolectric's WebView only records the URLs it is asked to
 * load, so the test plays the browser's part: it fetches the page's HTML with Device.http, reads
 * the preselected workout type with a regex, posts the form, and calls the fragment's closeWebView
 * as the page would. The tall screen qualifier keeps today's calendar row on screen. Small helpers
 * read Today's miles and walk the view tree for calendar rows and the web view.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutFragment;
import com.melvato.movecoachlib.ui.calendar.PPCalendarLogActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A workout logged from the Log tab on the add-workout page shows in the
 * calendar and on Today.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LogJobsTest {

    @Test
    public void workoutLoggedOnThePageShowsInCalendarAndToday() throws Exception {
        final PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        final View screen = main.getWindow().getDecorView();
        // todayMiles returns -1 until the distance text is filled, so the wait ends once a real
        // value is shown, and that value becomes the baseline.
        Device.waitFor("today's activity", () -> todayMiles(main) >= 0);
        double before = todayMiles(main);

        // Log tab, walk: the add-workout page opens for today's walk.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        Device.settle(300);
        main.findViewById(R.id.log_walk_button).performClick();
        Intent add = Device.nextStarted(main);
        final PPAddEditWorkoutActivity page = Robolectric.buildActivity(PPAddEditWorkoutActivity.class, add).setup().get();
        Device.settle(300);
        // The fragment is found by type among the page's fragments. If several match, the last one
        // wins. If none match, it stays null and the next line fails.
        PPAddEditWorkoutFragment fragment = null;
        for (Fragment f : page.getSupportFragmentManager().getFragments()) {
            if (f instanceof PPAddEditWorkoutFragment) {
                fragment = (PPAddEditWorkoutFragment) f;
            }
        }
        WebView web = findWebView(fragment.getView());
        String url = shadowOf(web).getLastLoadedUrl();
        // The random rnd parameter is removed first. What remains must equal the format filled
        // with "4", today, "add", "walk" and an empty last argument.
        assertEquals(String.format(RuncoachAPI.ADD_EDIT_WORKOUT_URL, "4", App.today(), "add", "walk", ""),
                url.replaceAll("&rnd=[^&]*", ""));

        // Save asks the page to save.
        shadowOf(page).clickMenuItem(R.id.action_save);
        // Saving does not post anything itself; it loads a javascript: URL into the web view.
        assertEquals("javascript:saveWebView();", shadowOf(web).getLastLoadedUrl());

        // The browser's part: the page's form is posted, and the page then hands back to the app.
        String path = url.substring(Device.baseUrl().length());
        // Group 1 is the numeric value of the option marked selected after the woid field, and the
        // post reuses it.
        Matcher type = Pattern.compile("name=\"woid\">.*?<option value=\"(\\d+)\" selected").matcher(Device.http("GET", path, null));
        assertTrue(type.find());
        // The other log buttons' pages preselect their own types.
        String[] asked = {"cycle", "Bike", "crosstrain", "Cross-Training", "class", "Class"};
        for (int i = 0; i < asked.length; i += 2) {
            assertTrue(asked[i], Device.http("GET", path.replace("walk", asked[i]), null).contains(" selected>" + asked[i + 1] + "<"));
        }
        // The time is URL-encoded because of its colons, so "0:45:17" is sent as "0%3A45%3A17".
        String answer = Device.http("POST", path, "logDate=" + App.today() + "&woid=" + type.group(1)
                + "&miles=2.5&time=" + URLEncoder.encode("0:45:17", "UTF-8") + "&rating=3&notes=Lunch+walk&submitted=1");
        // The page's answer calls app('closeWebView'). The test makes that call itself, after
        // which the activity finishes with RESULT_OK.
        assertTrue(answer, answer.contains("app('closeWebView')"));
        fragment.closeWebView();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());

        // The calendar (tall screen, so that today's row is on it) shows the walk; Today counts its miles.
        main.onClickMenuBarTrainingCalendar(null);
        // The calendar row joins kind, miles and time, as in "Walk, 2.5 mi in 45:17".
        Device.waitFor("the walk in the calendar", () -> AppStartTest.texts(screen).toString().contains("Walk, 2.5 mi in 45:17"));

        // The calendar's + on yesterday's row opens the Log choices for that day, and then its page.
        String yesterday = new LocalDateTime().minusDays(1).toString("M/dd");
        // The list opens with today's row at its top; moved back a little, it shows yesterday's.
        final View list = ((android.view.ViewGroup) main.findViewById(R.id.calendar_list_container)).getChildAt(0);
        // The one-element array lets the lambda hand the found button back to the test.
        final View[] plus = new View[1];
        Device.waitFor("yesterday's row", () -> {
            for (View row : rows(screen)) {
                TextView day = row.findViewById(R.id.date_day);
                if (day != null && yesterday.equals(day.getText().toString())) {
                    plus[0] = row.findViewById(R.id.calendar_day_add);
                    return true;
                }
            }
            // Each unsuccessful poll scrolls up 100 pixels, so the next poll can see earlier rows.
            list.scrollBy(0, -100);
            return false;
        });
        plus[0].performClick();
        Intent dayLog = Device.nextStarted(main);
        assertEquals(PPCalendarLogActivity.class.getName(), dayLog.getComponent().getClassName());
        PPCalendarLogActivity log = Robolectric.buildActivity(PPCalendarLogActivity.class, dayLog).setup().get();
        log.findViewById(R.id.log_run_button).performClick();
        Intent addForDay = Device.nextStarted(log);
        assertEquals(PPAddEditWorkoutActivity.class.getName(), addForDay.getComponent().getClassName());
        // The date extra is yesterday formatted with App.dateTimeFormatter.
        assertEquals(App.dateToday().minusDays(1).toString(App.dateTimeFormatter), addForDay.getStringExtra(PPAddEditWorkoutActivity.EXTRA_DATE));

        main.onClickGo(null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The wait passes once Today's miles grow by the logged 2.5, allowing up to 0.05 less.
        Device.waitFor("today's miles to grow", () -> todayMiles(main) >= before + 2.45);
    }

    private static double todayMiles(PPMainActivity main) {
        TextView value = main.findViewById(R.id.today_activity_total_distance_value);
        // A missing view or empty text gives -1. Any other text must parse as a double.
        return value == null || value.getText().length() == 0 ? -1 : Double.parseDouble(value.getText().toString());
    }

    /** The day rows of the calendar list. */
    private static java.util.List<View> rows(View view) {
        java.util.List<View> found = new java.util.ArrayList<>();
        // A RecyclerView's direct children are taken as the rows, and recursion stops there, so
        // views inside rows are not collected.
        if (view instanceof RecyclerView) {
            for (int i = 0; i < ((RecyclerView) view).getChildCount(); i++) {
                found.add(((RecyclerView) view).getChildAt(i));
            }
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                found.addAll(rows(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return found;
    }

    /**
     * The search is depth-first and returns the first WebView reached, or null if the tree has
     * none.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
