/*
 * Drives the Goals tab the way a person would under Robolectric: it signs in, opens the Calendar
 * section's second tab and taps buttons that start the app's web-view screen. It then plays the
 * browser's part by posting the page's form to the server replacement and closing the web view by
 * hand, after which the main screen is resumed. The helpers read back what the goals fragment's
 * child UI fragment shows, as plain texts in layout order. Checks go through Device.waitFor
 * because the goals arrive from the server in the background.
 */
package com.melvato.movecoachlib;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.calendar.PPGoalsFragment;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The Goals tab of the Calendar section, its goal and race pages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class GoalsJobsTest {

    @Test
    public void goalsShowGoalAndRacesAndTheirPagesChangeThem() throws Exception {
        // Uses this class's signIn rather than Device.signIn, because page() needs the main
        // screen's controller to pause and resume it around each web page.
        final ActivityController<PPMainActivity> life = signIn("carol@example.com", "carol123");
        final PPMainActivity main = life.get();
        final PPGoalsFragment goals = openGoals(main);
        // The seeded past race has to be on screen before any button is tapped, so the goals UI
        // fragment is known to be loaded.
        Device.waitFor("carol's past race", () -> goalTexts(goals).contains("Spring Marathon"));
        // Dates in the forms are relative to the device clock, so the goal is always 30 days ahead
        // and the race either ahead of or behind today.
        LocalDate today = LocalDate.now();

        // set the goal, then edit it
        goals.getView().findViewById(R.id.set_goal_button).performClick();
        String goal = "Test Half";
        // The set-goal button must open ADD_GOAL_URL formatted with "3"; page() asserts that exact
        // address.
        page(main, life, String.format(RuncoachAPI.ADD_GOAL_URL, "3"),
                "name=" + enc(goal) + "&date=" + today.plusDays(30) + "&distance=13.1&target=1:50:00");
        Device.waitFor("the new goal", () -> goalTexts(goals).contains(goal));
        List<String> shown = goalTexts(goals);
        // Expects a "30" for the date set 30 days ahead, and the target as it was typed into the
        // form.
        assertTrue(shown.toString(), shown.contains("30") && String.valueOf(shown).contains("Target 1:50:00"));
        // Once a goal exists the set-goal button is hidden. It is read from the child UI fragment,
        // which is the one that holds the goal views.
        assertEquals(View.GONE, ui(goals).getView().findViewById(R.id.set_goal_button).getVisibility());

        ui(goals).getView().findViewById(R.id.edit_details_label).performClick();
        String edited = goal + " edited";
        // The edit address carries a part the test can't know beforehand, so no address is passed
        // and the next line checks only its prefix (EDIT_GOAL_URL formatted with an empty second
        // argument).
        String goalPage = page(main, life, null, "name=" + enc(edited) + "&date=" + today.plusDays(20) + "&distance=13.1&target=1:45:00");
        assertTrue(goalPage.startsWith(String.format(RuncoachAPI.EDIT_GOAL_URL, "3", "")));
        // Both the new name and "20" must show, so a refresh that carries only part of the edit
        // doesn't pass.
        Device.waitFor("the edited goal", () -> goalTexts(goals).contains(edited) && goalTexts(goals).contains("20"));

        // add a race: it is upcoming; edit it with a past date and a time: it is a past race with its time
        ui(goals).getView().findViewById(R.id.add_race_button).performClick();
        String race = "Test 10K";
        // A race dated 10 days ahead is expected among the upcoming races.
        page(main, life, String.format(RuncoachAPI.ADD_RACE_URL, "3"), "name=" + enc(race) + "&date=" + today.plusDays(10) + "&distance=6.2");
        Device.waitFor("the new race", () -> containerTexts(goals, R.id.upcoming_goals_container).contains(race));
        raceRow(goals, R.id.upcoming_goals_container, race).performClick();
        // Editing it to yesterday's date with a time of 0:50:00 should move it into the past
        // races.
        page(main, life, null, "name=" + enc(race) + "&date=" + today.minusDays(1) + "&distance=6.2&time=0:50:00");
        // Both containers are checked, so a moment when the race shows in both lists doesn't count
        // as moved.
        Device.waitFor("the race among the past ones", () -> containerTexts(goals, R.id.past_goals_container).contains(race)
                && !containerTexts(goals, R.id.upcoming_goals_container).contains(race));
        assertTrue(String.valueOf(Device.shown(raceRow(goals, R.id.past_goals_container, race))).contains("50:00"));
    }

    @Test
    public void goalsWithAnExpiredSessionSignOut() throws Exception {
        PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        // the server no longer knows the app's token, as after the session ended
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken("expired-session");
        // Opening the tab makes the app fetch goals with that token. The test expects the app to
        // start the login screen, finish the main screen and clear the stored token.
        openGoals(main);
        Intent login = Device.nextStarted(main);
        assertEquals(LoginWebActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", App.getAPIToken());
    }

    /** Device.signIn, keeping the main screen's lifecycle at hand. */
    static ActivityController<PPMainActivity> signIn(String email, String password) throws Exception {
        // Takes the first activity the login screen starts as the main screen. Unlike
        // Device.signInScreen, it signs no earlier user out and skips no other started screens.
        Device.freshProcess();
        ActivityController<LoginWebActivity> login = Robolectric.buildActivity(LoginWebActivity.class).setup();
        // Hands the token from the login page straight to the login screen's bridge method, just
        // as the page's JS would.
        login.get().loginFromWebview(Device.loginPage(email, password));
        Intent main = Device.nextStarted(login.get());
        login.pause().stop().destroy();
        return Robolectric.buildActivity(PPMainActivity.class, main).setup();
    }

    static PPGoalsFragment openGoals(PPMainActivity main) throws Exception {
        // Calls the menu bar's click handler directly with its own view, then lets the resulting
        // fragment work settle.
        main.onClickMenuBarTrainingCalendar(main.findViewById(R.id.menubar_training_calendar));
        Device.settle(200);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.settle(200);
        // Looks up the PPGoalsFragment among the activity's fragments with CalendarJobsTest.find.
        return CalendarJobsTest.find(main.getSupportFragmentManager().getFragments(), PPGoalsFragment.class);
    }

    /**
     * The web page the app opened: the browser posts its form, the page hands back to the app's
     * bridge, and the main screen comes back to the front. Returns the page's address.
     */
    static String page(PPMainActivity main, ActivityController<PPMainActivity> life, String url, String form) throws Exception {
        // The tap before this call must have started the app's web-view screen; its address
        // travels in the EXTRA_URL extra.
        Intent intent = Device.nextStarted(main);
        assertEquals(PPWebViewActivity.class.getName(), intent.getComponent().getClassName());
        String address = intent.getStringExtra("EXTRA_URL");
        if (url != null) {
            assertEquals(url, address);
        }
        // The main screen is paused and stopped because the web screen now covers it.
        life.pause().stop();
        ActivityController<PPWebViewActivity> web = Robolectric.buildActivity(PPWebViewActivity.class, intent).setup();
        // Strips the base URL to get the path, so the address has to start with Device.baseUrl().
        String answer = Device.http("POST", address.substring(Device.baseUrl().length()), form);
        // No JS runs here, so the test only checks that the answer calls the app's closeWebView
        // bridge. It then makes that call itself on the fragment tagged FRAG_TAG.
        assertTrue(answer, answer.contains("app('closeWebView')"));
        ((PPWebViewActivity.WebViewFragment) web.get().getSupportFragmentManager().findFragmentByTag("FRAG_TAG")).closeWebView();
        Device.settle(100);
        assertTrue(web.get().isFinishing());
        web.pause().stop().destroy();
        // Restarts and resumes the main screen, as when it comes back to the front after the web
        // screen finishes.
        life.restart().start().resume();
        return address;
    }

    /**
     * The goals fragment shows its content in a child fragment placed in R.id.container. That can
     * be another type, or null, while loading.
     */
    static Fragment ui(PPGoalsFragment goals) {
        return goals.getChildFragmentManager().findFragmentById(R.id.container);
    }

    static List<String> goalTexts(PPGoalsFragment goals) {
        Fragment ui = ui(goals);
        // Gives an empty list until the UI fragment and its view exist, so waitFor conditions just
        // stay false instead of throwing.
        return ui instanceof PPGoalsFragment.PPGoalsUIFragment && ui.getView() != null
                ? Device.shown(ui.getView()) : new java.util.ArrayList<String>();
    }

    static List<String> containerTexts(PPGoalsFragment goals, int container) {
        Fragment ui = ui(goals);
        return ui instanceof PPGoalsFragment.PPGoalsUIFragment && ui.getView() != null
                ? Device.shown(ui.getView().findViewById(container)) : new java.util.ArrayList<String>();
    }

    /**
     * Scans the container's direct children and returns the clickable goal_item_wrapper of the
     * first row whose shown texts include the name.
     */
    static View raceRow(PPGoalsFragment goals, int container, String name) {
        ViewGroup rows = (ViewGroup) ui(goals).getView().findViewById(container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (Device.shown(rows.getChildAt(i)).contains(name)) {
                return rows.getChildAt(i).findViewById(R.id.goal_item_wrapper);
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Form-encodes a value in UTF-8; for example "Test Half" becomes "Test+Half".
     */
    static String enc(String v) throws Exception {
        return URLEncoder.encode(v, "UTF-8");
    }
}
