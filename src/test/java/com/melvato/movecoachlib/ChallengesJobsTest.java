/*
 * Drives the Challenges tab and its leaderboards on a tall Robolectric screen. openChallenges
 * signs a user in and opens the tab, tap and tapNth click the view or row showing a text and then
 * settle, and seen returns every visible text for order checks with assertInOrder. The current
 * board is read with shown from the root fragment's child frame, and back and home pop it. Some
 * tests change server data first, such as display units, synced steps or milestones. Checks mostly
 * use relative order and the ids of repeated fields, gathered by withId and column.
 */
package com.melvato.movecoachlib;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.createChallenge.ChallengeDashboardFragment;
import com.melvato.movecoachlib.ui.latestAchievements.LatestCompanyAchievementsFragment;
import com.melvato.movecoachlib.ui.latestAchievements.LatestExecAchievementsFragment;
import com.melvato.movecoachlib.ui.latestAchievements.LatestOfficeAchievementsFragment;
import com.melvato.movecoachlib.ui.latestAchievements.LatestSubcompAchievementsFragment;
import com.melvato.movecoachlib.ui.latestAchievements.LatestSubcompanyAchievementsFragment;
import com.melvato.movecoachlib.ui.leaderboard.PPChallengesFragment;
import com.melvato.movecoachlib.ui.leaderboard.PPChallengesRootFragment;
import com.melvato.movecoachlib.ui.leaderboard.PointsInfoDialog;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanyFragment;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanySeeAllOfficeResultsFragment;
import com.melvato.movecoachlib.ui.leaderboard.company.PPChallengesCompanySeeAllTeamResultsFragment;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecFragment;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeFragment;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompSeeAllIndividualResultsFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcompany.PPChallengesSubcompanyFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcompany.PPChallengesSubcompanySeeAllOfficeResultsFragment;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Challenges tab, the five leaderboards with their toggles, info dialog,
 * see-all pages and drill-downs, and the latest achievements of each. A tall screen keeps every
 * row of a board laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp-xhdpi")
public class ChallengesJobsTest {

    @Test
    public void challengesTabListsTheServersLeaderboardsAndMyChallenges() throws Exception {
        PPMainActivity main = openChallenges("alice@example.com", "alice123");
        // The completed challenge is waited for because it sits at the end of the list, after the
        // boards.
        waitSee(main, "November Step-Up");
        List<String> seen = seen(main);
        assertTrue(seen.contains("Create a challenge"));
        assertTrue(seen.contains("Winter Move Challenge"));
        // company, sub-company, sub-comp, office, exec, in that order, with their participants
        assertInOrder(seen, "Example Health Co", "Example Health Co sub-companies", "North America", "Boston", "Team Falcon");
        // The second text after the office's name must be "2", the count shown with that board.
        assertEquals("2", seen.get(seen.indexOf("Boston") + 2));
        // my challenges: a finished one under the "completed" separator
        assertInOrder(seen, "Team Falcon", "completed", "November Step-Up");

        tap(main, "November Step-Up");
        // Tapping a challenge opens its dashboard in the root fragment's frame; back returns to
        // the list.
        assertTrue(shown(main) instanceof ChallengeDashboardFragment);
        back(main);
        assertTrue(shown(main) instanceof PPChallengesFragment);
        tap(main, "Boston");
        assertTrue(shown(main) instanceof PPChallengesOfficeFragment);
    }

    @Test
    public void leaderboardsShowEachVariantToggleAndDrillDown() throws Exception {
        PPMainActivity main = openChallenges("dave@example.com", "dave123");

        // Company: team (exec) and office results, top movers, milestones, overall stats.
        tap(main, "Example Health Co");
        assertTrue(shown(main) instanceof PPChallengesCompanyFragment);
        waitSee(main, "points earned");
        // Offices and top movers rank by distance; their names are checked here, not their order.
        assertInOrder(seen(main), "Winter Move Challenge", "Latest results", "Team Falcon", "See all",
                "See all", "Top movers", "Milestones", "Overall stats", "participants", "points earned");
        assertTrue(seen(main).containsAll(java.util.Arrays.asList("Team Otter", "Boston", "London", "Chicago", "Alice Anders", "Carol Chen")));
        View screen = main.getWindow().getDecorView();
        // The first two team names are kept, so it can be checked later that switching back to
        // miles restores the distance order.
        List<String> teams = column(screen, R.id.team_name).subList(0, 2);
        assertTrue(column(screen, R.id.avg_distance).get(0).endsWith(" mi"));
        assertEquals("Total Distance", column(screen, R.id.average_label).get(0));
        // The column holds the team's total; the row's own field is the average per active person.
        assertEquals("Avg. Per Person:", column(screen, R.id.distance_label).get(0));

        // Points of the team results: re-sorted by points, column title follows; Miles turns it back.
        withId(screen, R.id.points_button).get(0).performClick();
        Device.settle(300);
        List<String> points = column(screen, R.id.avg_distance).subList(0, 2);
        assertTrue(points.get(0).endsWith(" pts"));
        // number strips the units, so the first team's points must not be below the second's.
        assertTrue(number(points.get(0)) >= number(points.get(1)));
        // The third avg_distance row lies outside the toggled list and stays in miles.
        assertTrue(column(screen, R.id.avg_distance).get(2).endsWith(" mi"));
        assertEquals("Total Points", column(screen, R.id.average_label).get(0));
        withId(screen, R.id.distance_button).get(0).performClick();
        Device.settle(300);
        assertTrue(column(screen, R.id.avg_distance).get(0).endsWith(" mi"));
        assertEquals(teams, column(screen, R.id.team_name).subList(0, 2));

        // What points are.
        withId(screen, R.id.more_info_button).get(0).performClick();
        // The info button shows the dialog, read here as the latest one Robolectric recorded.
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info instanceof PointsInfoDialog && info.isShowing());
        assertTrue(((TextView) info.findViewById(R.id.points_info_text)).getText().length() > 0);
        info.findViewById(R.id.points_info_close_button).performClick();
        assertFalse(info.isShowing());

        // See all of both result lists.
        tapNth(main, "See all", 0);
        assertTrue(shown(main) instanceof PPChallengesCompanySeeAllTeamResultsFragment);
        assertInOrder(seen(main), "All results", teams.get(0), teams.get(1));
        back(main);
        // After back, the company board is laid out again with its points buttons visible.
        assertFalse(withId(main.getWindow().getDecorView(), R.id.points_button).isEmpty());
        tapNth(main, "See all", 1);
        assertTrue(shown(main) instanceof PPChallengesCompanySeeAllOfficeResultsFragment);
        assertTrue(seen(main).containsAll(java.util.Arrays.asList("Boston", "London", "Chicago")));
        back(main);

        // Drill-downs: team row -> exec board, office row -> office board, top mover's office -> office board.
        tap(main, "Team Falcon");
        assertTrue(shown(main) instanceof PPChallengesExecFragment);
        assertInOrder(seen(main), "Team Falcon", "Individual Results");
        assertTrue(seen(main).containsAll(java.util.Arrays.asList("Alice Anders", "Carol Chen")));
        back(main);
        tap(main, "Chicago");
        assertTrue(shown(main) instanceof PPChallengesOfficeFragment);
        assertTrue(seen(main).contains("Bob Baker"));
        back(main);
        // The second "London" on screen is the top mover's office, not the office results row.
        tapNth(main, "London", 1);
        assertTrue(shown(main) instanceof PPChallengesOfficeFragment);
        assertTrue(seen(main).contains("Carol Chen"));
        back(main);
        // Two backs return from the company board to the Challenges list.
        back(main);

        // Sub-company board: the sub-companies ranked; one opens as its sub-comp board.
        tap(main, "Example Health Co sub-companies");
        assertTrue(shown(main) instanceof PPChallengesSubcompanyFragment);
        assertTrue(seen(main).containsAll(java.util.Arrays.asList("North America", "Europe", "Team Falcon", "Top movers", "Overall stats")));
        // Index 1 is the second "See all", the sub-company list.
        tapNth(main, "See all", 1);
        assertTrue(shown(main) instanceof PPChallengesSubcompanySeeAllOfficeResultsFragment);
        assertTrue(seen(main).containsAll(java.util.Arrays.asList("North America", "Europe")));
        back(main);
        tap(main, "Europe");
        assertTrue(shown(main) instanceof PPChallengesSubcompFragment);
        assertInOrder(seen(main), "Europe", "Individual Results", "Carol Chen");
        assertFalse(seen(main).contains("Alice Anders"));
        back(main);
        back(main);

        // Sub-comp, office and exec boards: individual results, their points toggle and see all.
        String[][] boards = {{"North America", "Alice Anders"}, {"Boston", "Alice Anders"}, {"Team Otter", "Bob Baker"}};
        Class<?>[][] screens = {
                {PPChallengesSubcompFragment.class, PPChallengesSubcompSeeAllIndividualResultsFragment.class},
                {PPChallengesOfficeFragment.class, PPChallengesOfficeSeeAllIndividualResultsFragment.class},
                {PPChallengesExecFragment.class, PPChallengesExecSeeAllIndividualResultsFragment.class}};
        for (int i = 0; i < boards.length; i++) {
            tap(main, boards[i][0]);
            assertTrue(screens[i][0].isInstance(shown(main)));
            // "1." is the first rank, so the expected leader must follow it and come before "See
            // all".
            assertInOrder(seen(main), boards[i][0], "Individual Results", "1.", boards[i][1], "See all", "Overall stats", "participants");
            screen = main.getWindow().getDecorView();
            withId(screen, R.id.points_button).get(0).performClick();
            Device.settle(300);
            // After switching to points, the text six places after "1." must be a points value.
            assertTrue(seen(main).get(seen(main).indexOf("1.") + 6).endsWith(" pts"));
            tap(main, "See all");
            assertTrue(screens[i][1].isInstance(shown(main)));
            assertInOrder(seen(main), "All individual results", boards[i][1]);
            back(main);
            // Two backs leave the see-all page and then the board, returning to the list for the
            // next entry.
            back(main);
        }
    }

    /**
     * Dave, switched to kilometres on his account page, sees the company board in km. Bob's 100,000
     * steps today (50 miles at 5 points a mile) put Chicago and Bob first by distance, not by points.
     */
    @Test
    public void kilometersUserSeesBoardInKmRankedByDistance() throws Exception {
        // Both calls change server data before the screen opens, so the board loads already in
        // kilometres and with the new steps.
        Device.http("POST", "mobileWeb.php?page=accountSettings&uid=4", "displayUnits=Kilometers");
        Device.api("POST", "googlefit/sync/steps", Device.loginPage("bob@example.com", "bob123"), "application/json",
                "{\"data\":[{\"date\":" + System.currentTimeMillis() + ",\"stepCount\":\"100000\"}]}");
        PPMainActivity main = openChallenges("dave@example.com", "dave123");
        tap(main, "Example Health Co");
        View screen = main.getWindow().getDecorView();
        assertTrue(seen(main).contains("805 km"));
        // The first two team_name entries are the team results, as in the toggle test, so entries
        // 2 to 4 are the offices in distance order.
        assertEquals(java.util.Arrays.asList("Chicago", "Boston", "London"), column(screen, R.id.team_name).subList(2, 5));
        assertEquals("89.3 km", column(screen, R.id.avg_distance).get(2));
        // The top movers list is ordered by distance and shows each person's distance in km.
        assertInOrder(seen(main), "Top movers", "Bob Baker", "89.3 km", "Alice Anders", "53.6 km");
    }

    /** Before anyone reaches a milestone, the company board still shows its results. */
    @Test
    public void companyBoardWithoutMilestonesShowsItsResults() throws Exception {
        // Device.noMilestones runs before sign-in, so the board loads without any milestone.
        Device.noMilestones();
        PPMainActivity main = openChallenges("dave@example.com", "dave123");
        tap(main, "Example Health Co");
        assertTrue(shown(main) instanceof PPChallengesCompanyFragment);
        assertInOrder(seen(main), "Winter Move Challenge", "Latest results", "Team Falcon", "Top movers", "Overall stats");
    }

    @Test
    public void latestAchievementsOfEachBoardAreDatedNewestFirst() throws Exception {
        PPMainActivity main = openChallenges("dave@example.com", "dave123");
        // Locale.US keeps month names in English, matching the divider texts so that parse works.
        SimpleDateFormat day = new SimpleDateFormat("MMMM dd yyyy", Locale.US);

        // Company: every user's milestones and races, a date divider above each new day.
        List<String> company = latest(main, "Example Health Co", LatestCompanyAchievementsFragment.class);
        assertInOrder(company, "WINTER MOVE CHALLENGE", daysAgo(day, 2), "Carol Chen", "reached 25.0 total miles",
                daysAgo(day, 3), "Alice Anders", "reached 25.0 total miles", daysAgo(day, 8), "reached 10.0 total miles",
                daysAgo(day, 10), "finished Autumn 10K in 0:50:00", daysAgo(day, 60), "finished Spring Marathon in 4:00:00");
        List<Date> dividers = new ArrayList<>();
        // Each date divider is parsed back to a Date; the loop then requires each one to be
        // strictly after the next, so two dividers for the same day would fail.
        for (String t : column(main.getWindow().getDecorView(), R.id.date)) {
            dividers.add(day.parse(t));
        }
        for (int i = 1; i < dividers.size(); i++) {
            assertTrue(dividers.get(i - 1).after(dividers.get(i)));
        }
        // A row's team opens that office's board.
        tap(main, "London");
        assertTrue(shown(main) instanceof PPChallengesOfficeFragment);
        assertInOrder(seen(main), "London", "Individual Results", "Carol Chen");
        // home backs out until the Challenges list is the shown fragment again.
        home(main);

        // Sub-company: the whole company, each row under its sub-company, which opens as its board.
        List<String> subcompany = latest(main, "Example Health Co sub-companies", LatestSubcompanyAchievementsFragment.class);
        assertInOrder(subcompany, "Carol Chen", "Europe", "Alice Anders", "North America", "finished Spring Marathon in 4:00:00");
        tap(main, "Europe");
        assertTrue(shown(main) instanceof PPChallengesSubcompFragment);
        assertInOrder(seen(main), "Europe", "Individual Results", "Carol Chen");
        home(main);

        // An exec's feed opens the exec board from a row's team.
        tap(main, "Example Health Co");
        tap(main, "Team Falcon");
        tap(main, "Latest results");
        assertTrue(shown(main) instanceof LatestExecAchievementsFragment);
        assertInOrder(seen(main), "TEAM FALCON", "Carol Chen", "Team Falcon", "Alice Anders", "Team Falcon");
        tap(main, "Team Falcon");
        assertTrue(shown(main) instanceof PPChallengesExecFragment);
        assertInOrder(seen(main), "Team Falcon", "Individual Results", "Alice Anders");
        home(main);

        // Sub-comp and office: their members only, under their name.
        for (String board : new String[]{"North America", "Boston"}) {
            // Boston is an office board and North America a sub-comp board, so each expects its
            // own achievements fragment.
            List<String> shown = latest(main, board, board.equals("Boston") ? LatestOfficeAchievementsFragment.class : LatestSubcompAchievementsFragment.class);
            assertInOrder(shown, board.toUpperCase(), daysAgo(day, 3), "reached 25.0 total miles", daysAgo(day, 8),
                    "reached 10.0 total miles", daysAgo(day, 10), "finished Autumn 10K in 0:50:00");
            // A person from outside these boards must not appear in their feeds.
            assertFalse(shown.contains("Carol Chen"));
            home(main);
        }

        // Exec: Team Otter has none yet.
        List<String> exec = latest(main, "Team Otter", LatestExecAchievementsFragment.class);
        // A board without achievements shows the empty message under its name.
        assertInOrder(exec, "TEAM OTTER", "No achievements yet. Keep moving!");
    }

    // ---- helpers ----

    static PPMainActivity openChallenges(String email, String password) throws Exception {
        // Taps the Challenges menubar item, waits for the first board's name and then settles, so
        // the rest of the list can load.
        final PPMainActivity main = Device.signIn(email, password);
        main.onClickMenuBarChallenge(main.findViewById(R.id.menubar_challenge));
        waitSee(main, "Example Health Co");
        Device.settle(500);
        return main;
    }

    /** Opens a board from the Challenges list, then its latest results; returns what they show. */
    private static List<String> latest(PPMainActivity main, String board, Class<?> screen) throws Exception {
        // The board and its latest-results page are both opened with tap, which settles after each
        // click.
        tap(main, board);
        tap(main, "Latest results");
        assertTrue(screen.isInstance(shown(main)));
        Device.settle(500);
        return seen(main);
    }

    private static String daysAgo(SimpleDateFormat format, int days) {
        // Uses the local calendar, today minus the given days, e.g. 2 gives the day before
        // yesterday in the given format.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -days);
        return format.format(c.getTime());
    }

    static Fragment shown(PPMainActivity main) {
        // Board screens live in the root fragment's child manager under root_frame; null is
        // returned when no root fragment is attached.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PPChallengesRootFragment) {
                return f.getChildFragmentManager().findFragmentById(R.id.root_frame);
            }
        }
        return null;
    }

    static List<String> seen(PPMainActivity main) {
        // AppStartTest.texts collects the visible texts of the whole window.
        return AppStartTest.texts(main.getWindow().getDecorView());
    }

    static void waitSee(final PPMainActivity main, final String text) throws Exception {
        // Polls until the text is among the visible texts, using the text itself as the wait's
        // label.
        Device.waitFor(text, () -> seen(main).contains(text));
    }

    static void assertInOrder(List<String> seen, String... texts) {
        // at is the index of the last match, and each text is searched only after it, so repeated
        // texts count in order. E.g. seen [a, b, c, b] and texts b, c: b is found at 1, then c is
        // searched from index 2 and found there, and at becomes 2.
        int at = -1;
        for (String t : texts) {
            int next = seen.subList(at + 1, seen.size()).indexOf(t);
            assertTrue("\"" + t + "\" after position " + at + " in " + seen, next >= 0);
            at += next + 1;
        }
    }

    static double number(String text) {
        // Drops every character but digits and dots, so "1,234.5 pts" becomes 1234.5; a text with
        // no digits fails to parse.
        return Double.parseDouble(text.replaceAll("[^0-9.]", ""));
    }

    static List<View> withId(View v, int id) {
        List<View> found = new ArrayList<>();
        // A view that is not VISIBLE is skipped along with its whole subtree, so hidden duplicates
        // are not counted.
        if (v.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (v.getId() == id) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(withId(((ViewGroup) v).getChildAt(i), id));
            }
        }
        return found;
    }

    static List<String> column(View root, int id) {
        List<String> texts = new ArrayList<>();
        for (View v : withId(root, id)) {
            // Every view found must be a TextView, otherwise the cast fails.
            texts.add(((TextView) v).getText().toString());
        }
        return texts;
    }

    static List<View> withText(View v, String text) {
        List<View> found = new ArrayList<>();
        if (v.getVisibility() != View.VISIBLE) {
            return found;
        }
        // contentEquals compares against any CharSequence, including styled text, by its
        // characters only.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            found.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                found.addAll(withText(((ViewGroup) v).getChildAt(i), text));
            }
        }
        return found;
    }

    /** Taps the view showing the text (or the row holding it) as a person would, and lets the screen load. */
    static void tapNth(final PPMainActivity main, final String text, final int n) throws Exception {
        // Waits until more than n visible views show the text, so that index n exists.
        Device.waitFor(text, () -> withText(main.getWindow().getDecorView(), text).size() > n);
        List<View> found = withText(main.getWindow().getDecorView(), text);
        View v = found.get(n);
        // Climbs from the text view to the nearest ancestor with a click listener, such as its
        // row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        // The long settle gives the next screen time to load its data.
        Device.settle(1500);
    }

    static void tap(PPMainActivity main, String text) throws Exception {
        tapNth(main, text, 0);
    }

    /** Back to the Challenges list. */
    static void home(PPMainActivity main) throws Exception {
        // Relies on repeated back presses eventually reaching the list.
        while (!(shown(main) instanceof PPChallengesFragment)) {
            back(main);
        }
    }

    static void back(PPMainActivity main) throws Exception {
        // Back pops the current board; the settle lets the previous one lay out again.
        main.onBackPressed();
        Device.settle(1000);
    }
}
