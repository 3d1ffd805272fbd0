/*
 * Robolectric tests that sign in through Device and check that PPMainActivity's Today tab shows
 * what the server returns for the day, and that its rows start the expected screens. Expected
 * values come from calling the same mobile/today endpoint with the app's token, so the tests hold
 * no fixed figures of their own. Device.waitFor polls a condition until the asynchronous load has
 * filled the views. Each intent returned by Device.nextStarted is checked, and some are built into
 * their own activity with Robolectric to inspect what that screen loads. Further cases cover a
 * video link with extra parameters, the free-move tab starting RunActivity, a user with no plan,
 * and a token the server no longer accepts.
 */
package com.melvato.movecoachlib;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.google.android.youtube.player.YouTubePlayerView;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.TodayPageData;
import com.melvato.movecoachlib.ui.PPSeeAllMilestonesActivity;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.ui.YoutubeActivity;
import com.melvato.movecoachlib.ui.leaderboard.PointsInfoDialog;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Today page as the server has it for the day (assignment, activity, graph,
 * challenge standing, milestones, coach, video), and a free move started from its tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Test
    public void todayPageShowsTheServersDayAndItsRowsOpenTheirScreens() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        // The payload sits under "response", and every later expectation in this test is read from
        // it.
        JSONObject today = new JSONObject(Device.api("GET", "mobile/today", App.getAPIToken(), null, null)).getJSONObject("response");
        final JSONObject assignment = today.getJSONObject("assignment");
        // Both conditions must hold before the test goes on: a matching title alone could still
        // leave the loading view up and the other sections unfilled.
        Device.waitFor("today's assignment", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return assignment.getString("name").equals(text(main, R.id.today_assignment_title))
                        && main.findViewById(R.id.today_loading_view).getVisibility() == View.GONE;
            }
        });

        // The assignment's details open and close from its header.
        View details = main.findViewById(R.id.today_assignment_assignment_layout);
        // Details start collapsed. The first header click expands them and swaps the caret to the
        // top-caret string, and the second click collapses them again.
        assertEquals(View.GONE, details.getVisibility());
        main.findViewById(R.id.today_assignment_header_container).performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals(main.getString(R.string.fa_top_caret), text(main, R.id.today_assignment_caret));
        JSONObject workout = assignment.getJSONObject("workout");
        assertEquals(workout.getString("warmUp"), text(main, R.id.today_assignment_assignment_warmup_text));
        assertEquals(workout.getString("assignment"), text(main, R.id.today_assignment_assignment_text));
        assertEquals(workout.getString("coolDown"), text(main, R.id.today_assignment_assignment_cooldown_text));
        main.findViewById(R.id.today_assignment_header_container).performClick();
        assertEquals(View.GONE, details.getVisibility());

        // Activity stats and the points explanation.
        JSONObject activity = today.getJSONObject("activity");
        assertEquals(activity.getJSONObject("distance").getString("value"), text(main, R.id.today_activity_total_distance_value));
        assertEquals(activity.getString("time"), text(main, R.id.today_activity_active_time_value));
        // Points is an int in the JSON but shown as text, so it is compared through
        // String.valueOf.
        assertEquals(String.valueOf(activity.getInt("points")), text(main, R.id.today_activity_total_points_value));
        main.findViewById(R.id.today_activity_points_icon).performClick();
        // getLatestDialog returns the last dialog Robolectric saw created. Dismissing it keeps it
        // from covering the clicks that follow.
        Dialog points = ShadowDialog.getLatestDialog();
        assertTrue(points instanceof PointsInfoDialog && points.isShowing());
        points.dismiss();

        // The graph: one series per value of each day, one bar group per day.
        JSONObject graph = today.getJSONObject("activityGraph");
        JSONArray days = graph.getJSONArray("data");
        BarChart chart = (BarChart) main.findViewById(R.id.today_activity_bar_chart);
        // There is one data set per displayOrder entry. For example, with two values per day and
        // seven days, there are two series of seven bars, and series i holds values[i] of each
        // day.
        assertEquals(graph.getJSONArray("displayOrder").length(), chart.getData().getDataSets().size());
        for (int i = 0; i < chart.getData().getDataSets().size(); i++) {
            IBarDataSet series = chart.getData().getDataSets().get(i);
            assertEquals(days.length(), series.getEntryCount());
            for (int j = 0; j < days.length(); j++) {
                JSONArray values = days.getJSONObject(j).getJSONArray("values");
                // Every day must carry exactly as many values as there are series, or index i
                // would not match series i.
                assertEquals(values.length(), chart.getData().getDataSets().size());
                BarEntry bar = series.getEntryForIndex(j);
                assertEquals(values.getJSONObject(i).getDouble("value"), bar.getY(), 1e-6);
                // Each bar carries its day's GraphData as its payload, so the short x label is
                // checked through that payload.
                assertEquals(days.getJSONObject(j).getString("xLabelShort"), ((TodayPageData.ActivityGraphData.GraphData) bar.getData()).xLabelShortFormat);
            }
        }
        // The title is built as "yLabel (yLabelDesc)".
        assertEquals(graph.getString("yLabel") + " (" + graph.getString("yLabelDesc") + ")", text(main, R.id.today_activity_graph_title));

        // Challenge standing.
        JSONObject board = today.getJSONObject("leaderboard");
        assertEquals(board.getString("label"), text(main, R.id.today_challenge_header_title));
        assertEquals(board.getJSONObject("office").getString("value"), text(main, R.id.today_challenge_team_position_value));
        assertEquals(board.getJSONObject("rank").getString("rank"), text(main, R.id.today_challenge_self_position_value));

        // Milestones: the carousel, and "see all" opening the user's milestones page.
        JSONArray milestones = today.getJSONArray("milestoneList");
        ViewPager carousel = (ViewPager) main.findViewById(R.id.milestone_viewpager);
        assertEquals(milestones.length(), carousel.getAdapter().getCount());
        assertEquals(milestones.getJSONObject(0).getString("distanceToNext"), text(main, R.id.milestone_progress_distance));
        main.findViewById(R.id.today_milestone_header_container).performClick();
        // The milestone header, not a separate button, starts the see-all screen.
        Intent all = Device.nextStarted(main);
        assertEquals(PPSeeAllMilestonesActivity.class.getName(), all.getComponent().getClassName());
        PPSeeAllMilestonesActivity list = Robolectric.buildActivity(PPSeeAllMilestonesActivity.class, all).setup().get();
        // The pause gives the new activity's web view time to record its loaded URL.
        Device.settle(200);
        String url = shadowOf((WebView) list.findViewById(R.id.webview)).getLastLoadedUrl();
        // The URL must start with SEE_ALL_MILESTONES_URL filled with "1" and then "&", so further
        // query parameters may follow.
        assertTrue(url, url.startsWith(String.format(RuncoachAPI.SEE_ALL_MILESTONES_URL, "1") + "&"));

        // The coach row writes to the coach with the device's e-mail app.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        // A made-up mail app is registered for the mailto SENDTO intent, giving the package
        // manager a handler to resolve it to.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "org.example.mail";
        mailApp.activityInfo.name = "org.example.mail.Compose";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(mail, mailApp);
        main.findViewById(R.id.today_coach_container).performClick();
        Intent sent = Device.nextStarted(main);
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        // The only recipient is settings_email_address formatted with the app_type string.
        assertArrayEquals(new String[]{main.getString(R.string.settings_email_address, main.getString(R.string.app_type))},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // The video icon plays the assignment's video.
        main.findViewById(R.id.youtube_icon).performClick();
        Intent video = Device.nextStarted(main);
        assertEquals(YoutubeActivity.class.getName(), video.getComponent().getClassName());
        final YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, video).setup().get();
        final String id = Uri.parse(workout.getString("video")).getQueryParameter("v");
        Device.waitFor("the video " + id, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return id.equals(((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getVideoId());
            }
        });
    }

    @Test
    public void aVideoLinkWithMoreParametersPlaysItsVideo() throws Exception {
        PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        // The trailing t=30s must not leak into the id; only "EasyRunForm" is expected.
        main.loadYoutubeVideo("https://www.youtube.com/watch?v=EasyRunForm&t=30s");
        final YoutubeActivity player = Robolectric.buildActivity(YoutubeActivity.class, Device.nextStarted(main)).setup().get();
        Device.waitFor("the video EasyRunForm", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "EasyRunForm".equals(((YouTubePlayerView) player.findViewById(R.id.youtube_view)).getVideoId());
            }
        });
    }

    @Test
    public void freeMoveStartsTheChosenKindOfWorkout() throws Exception {
        PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        // Selecting the first tab and settling brings its move choices on screen. The walk button
        // then renames the tab "FREE WALK".
        tabs.getTabAt(0).select();
        Device.settle(100);
        main.findViewById(R.id.walk_button).performClick();
        assertEquals("FREE WALK", String.valueOf(tabs.getTabAt(0).getText()));
        main.findViewById(R.id.menubar_go).performClick();

        Intent run = Device.nextStarted(main);
        assertEquals(RunActivity.class.getName(), run.getComponent().getClassName());
        ScheduledWorkout workout = run.getParcelableExtra("EXTRA_WORKOUT");
        // The started workout carries type "45" and the free-walk label as its name.
        assertEquals("45", workout.workoutType());
        assertEquals(main.getString(R.string.free_walk_label), workout.workoutTypeName());
        // After Go, the main pager is expected to have moved to item 1.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        ActivityController<RunActivity> tracker = Robolectric.buildActivity(RunActivity.class, run).setup();
        assertEquals(main.getString(R.string.free_walk_label), ((TextView) tracker.get().findViewById(R.id.title_text)).getText().toString());
        // The tracker's lifecycle is run to destroy so that it ends within the test.
        tracker.pause().stop().destroy();
    }

    @Test
    public void todayOfAUserWithNoPlanShows() throws Exception {
        final PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        // Dave has no plan, so the page is expected to show the set-a-goal prompt instead of an
        // assignment.
        Device.waitFor("dave's Today page", () -> Device.shown(main.getWindow().getDecorView()).contains("Set a goal to get your training plan")
                && main.findViewById(R.id.today_loading_view).getVisibility() == View.GONE);
        // The extra second lets a late load failure surface before checking that the offline view
        // stayed hidden.
        Device.settle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.today_offline_view).getVisibility());
    }

    @Test
    public void todayWithAnExpiredSessionKeepsTheLastDayShown() throws Exception {
        // This sign-in returns the ActivityController, which the test needs to drive pause and
        // resume.
        ActivityController<PPMainActivity> life = GoalsJobsTest.signIn("alice@example.com", "alice123");
        final PPMainActivity main = life.get();
        final String title = new JSONObject(Device.api("GET", "mobile/today", App.getAPIToken(), null, null))
                .getJSONObject("response").getJSONObject("assignment").getString("name");
        Device.waitFor("today's assignment", () -> title.equals(text(main, R.id.today_assignment_title))
                && main.findViewById(R.id.today_loading_view).getVisibility() == View.GONE);
        Device.settle(500);
        // the server no longer knows the app's token, as after the session ended
        RuncoachRestAdapter.getInstance().setUserAuthorizationToken("expired-session");
        // Pausing and resuming puts the page through its lifecycle with the bad token. It must
        // then show neither the offline view nor a changed title.
        life.pause().resume();
        Device.settle(1500);
        assertEquals(View.GONE, main.findViewById(R.id.today_offline_view).getVisibility());
        assertEquals(title, text(main, R.id.today_assignment_title));
    }

    /**
     * Reads a view's text by id. It fails with a ClassCastException if the view is not a TextView,
     * and with a NullPointerException if the id is not found.
     */
    private static String text(PPMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
