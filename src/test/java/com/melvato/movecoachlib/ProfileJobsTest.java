package com.melvato.movecoachlib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.ui.PPSeeAllMilestonesActivity;
import com.melvato.movecoachlib.ui.highFives.HighFivesActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;


import java.util.List;
import java.util.concurrent.Callable;

import static com.melvato.movecoachlib.Device.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * My profile and another user's profile. Dave is seeded with six
 * followers (erin to jack) so that the followers preview needs its see-all tile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProfileJobsTest {

    /**
     * Dave opens the Profile section: his stats and milestone progress, "see all" milestones, the
     * followers and following lists with the see-all tile, his recent workout opening its summary.
     */
    @Test
    public void myProfileShowsStatsMilestonesFollowersAndRecentWorkouts() throws Exception {
        final PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        // The profile reads recent workouts from the device, where Home's fetch stores them.
        Device.waitFor("dave's workouts on the device", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !new CompletedWorkoutRepository().getLastNCompletedWorkouts(1).isEmpty();
            }
        });
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        final View screen = main.getWindow().getDecorView();
        Device.waitFor("dave's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                List<String> t = shown(screen);
                return t.contains("Dave Diaz") && t.contains("6 FOLLOWERS") && t.contains("3 miles ran")
                        && t.contains("Run");
            }
        });

        // Stats pager and milestone progress: 3 of 10 miles done.
        ViewPager stats = (ViewPager) main.findViewById(R.id.stats_pager);
        assertEquals(3, stats.getAdapter().getCount());
        assertEquals("7.0", ((TextView) main.findViewById(R.id.milestone_progress_distance)).getText().toString());
        main.findViewById(R.id.milestones_see_all_button).performClick();
        Intent milestones = Device.nextStarted(main);
        assertEquals(PPSeeAllMilestonesActivity.class.getName(), milestones.getComponent().getClassName());

        // Followers: four tiles by name, the fifth slot is the see-all tile for all six.
        List<String> t = shown(screen);
        assertTrue(t.toString(), t.contains("Erin E") && t.contains("Hank H") && !t.contains("Ivy I"));
        View masked = main.findViewById(R.id.follower5_masked);
        assertTrue(masked.isShown());
        masked.performClick();
        Intent all = Device.nextStarted(main);
        assertEquals(HighFivesActivity.class.getName(), all.getComponent().getClassName());
        assertEquals("6 Followers", all.getStringExtra("TITLE"));

        // Following: dave's request to alice.
        main.findViewById(R.id.following_button).performClick();
        Device.waitFor("following list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(screen).contains("1 FOLLOWING") && shown(screen).contains("Alice A");
            }
        });

        // Recent workouts: dave's run (27:30) opens its summary.
        View row = main.findViewById(R.id.recent_workout_1);
        assertNotNull(row);
        row.performClick();
        Intent summary = Device.nextStarted(main);
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        assertEquals("112", summary.getStringExtra("ARG_WORKOUT_ID"));
        final Activity opened = Robolectric.buildActivity(WorkoutSummaryActivity.class, summary).setup().get();
        Device.waitFor("the workout summary", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(opened.getWindow().getDecorView()).contains("27:30");
            }
        });
    }

    /**
     * Erin opens dave's profile from her following list: his stats and milestones; unfollow, follow
     * and cancel the request, each kept by the server and shown when the profile is opened again.
     */
    @Test
    public void otherUsersProfileFollowUnfollowAndCancelReachTheServer() throws Exception {
        // Erin follows dave: from her profile's following list she opens his profile.
        PPMainActivity main = Device.signIn("erin@example.com", "erin123");
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        main.findViewById(R.id.following_button).performClick();
        final View screen = main.getWindow().getDecorView();
        Device.waitFor("erin's following list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(screen).contains("Dave D");
            }
        });
        TextView daveTile = (TextView) main.findViewById(R.id.follower1).findViewById(R.id.name);
        assertEquals("Dave D", daveTile.getText().toString());
        daveTile.performClick();
        Intent profile = Device.nextStarted(main);
        assertEquals("4", profile.getStringExtra("USER_ID"));

        // His stats and milestones, and the button showing erin follows him.
        Activity dave = openProfile(profile, "Following");
        List<String> t = shown(dave.getWindow().getDecorView());
        assertTrue(t.toString(), t.contains("Dave's Stats") && t.contains("3 miles ran") && t.contains("7.0"));

        // Unfollow, confirmed; reopened, the server's state shows.
        dave.findViewById(R.id.follow_button).performClick();
        confirm();
        waitForButton(dave, "+ Follow");
        dave = openProfile(profile, "+ Follow");
        // Follow: a request, pending until dave approves.
        dave.findViewById(R.id.follow_button).performClick();
        waitForButton(dave, "Pending");
        dave = openProfile(profile, "Pending");
        // Cancel the pending request.
        dave.findViewById(R.id.follow_button).performClick();
        confirm();
        waitForButton(dave, "+ Follow");
        openProfile(profile, "+ Follow");
    }

    /**
     * A private profile the viewer doesn't follow shows only its header, the private notice and
     * the follow button: alice, whose request to carol is pending, opens carol from her followers.
     */
    @Test
    public void privateProfileNotFollowedShowsOnlyItsHeader() throws Exception {
        PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        final View screen = main.getWindow().getDecorView();
        Device.waitFor("alice's followers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(screen).contains("Carol C");
            }
        });
        View carolTile = null;
        for (int id : new int[]{R.id.follower1, R.id.follower2}) {
            TextView name = (TextView) main.findViewById(id).findViewById(R.id.name);
            if ("Carol C".contentEquals(name.getText())) {
                carolTile = name;
            }
        }
        carolTile.performClick();
        Activity carol = openProfile(Device.nextStarted(main), "Pending");
        assertTrue(shown(carol.getWindow().getDecorView()).contains("Carol Chen"));
        assertTrue(carol.findViewById(R.id.private_profile_wrapper).isShown());
        for (int id : new int[]{R.id.stats_wrapper, R.id.milestones_wrapper, R.id.personal_stats_wrapper,
                R.id.followers_wrapper, R.id.recent_workouts_wrapper}) {
            assertFalse(carol.findViewById(id).isShown());
        }
    }

    /** A follower who cleared her last name shows by her first name alone on dave's profile. */
    @Test
    public void followerWithoutLastNameShowsByFirstName() throws Exception {
        Device.http("POST", "mobileWeb.php?page=accountSettings&uid=5", "Last=");
        final PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        Device.waitFor("dave's followers", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(main.getWindow().getDecorView()).contains("Erin");
            }
        });
        // and so on her own profile
        TextView erinTile = (TextView) main.findViewById(R.id.follower1).findViewById(R.id.name);
        assertEquals("Erin", erinTile.getText().toString());
        erinTile.performClick();
        final Activity erin = Robolectric.buildActivity(PPOtherUsersProfileActivity.class, Device.nextStarted(main)).setup().get();
        Device.waitFor("erin's profile", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(erin.getWindow().getDecorView()).contains("Erin");
            }
        });
    }

    /** Monthly stats chosen on another user's profile stay monthly when the profile comes back. */
    @Test
    public void otherUsersMonthlyStatsStayWhenTheProfileComesBack() throws Exception {
        PPMainActivity main = Device.signIn("erin@example.com", "erin123");
        PPOtherUsersProfileActivity.startActivity(main, "4");
        ActivityController<PPOtherUsersProfileActivity> dave =
                Robolectric.buildActivity(PPOtherUsersProfileActivity.class, Device.nextStarted(main)).setup();
        waitForButton(dave.get(), "Following");
        dave.get().findViewById(R.id.monthly_button).performClick();
        dave.pause().resume();
        final View screen = dave.get().getWindow().getDecorView();
        Device.waitFor("dave's profile again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(screen).contains("3 miles ran");
            }
        });
        Device.settle(300);
        List<String> t = shown(screen);
        assertTrue(t.toString(), t.contains("This Month") && !t.contains("This Week"));
    }

    @Test
    public void profileThatCannotBeFetchedShowsTheDisconnectedScreen() throws Exception {
        PPMainActivity main = Device.signIn("erin@example.com", "erin123");
        PPOtherUsersProfileActivity.startActivity(main, "999");
        final Activity nobody = Robolectric.buildActivity(PPOtherUsersProfileActivity.class, Device.nextStarted(main)).setup().get();
        Device.waitFor("the disconnected screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return nobody.findViewById(R.id.disconnected_title) != null;
            }
        });
        assertNull(nobody.findViewById(R.id.loading_icon));
    }

    private static Activity openProfile(Intent intent, String button) throws Exception {
        Activity a = Robolectric.buildActivity(PPOtherUsersProfileActivity.class, intent).setup().get();
        waitForButton(a, button);
        return a;
    }

    private static void waitForButton(final Activity a, final String text) throws Exception {
        Device.waitFor("the follow button to read " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TextView b = (TextView) a.findViewById(R.id.follow_button);
                return b != null && b.isShown() && b.isEnabled() && text.contentEquals(b.getText());
            }
        });
    }

    private static void confirm() throws Exception {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unfollow this user?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
