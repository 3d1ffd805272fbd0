/*
 * Tests the high-five controls on the challenge board's milestone rows and on the latest-results
 * race rows, reaching those screens through ChallengesJobsTest's helpers. Rows are found by
 * reading the adapters' private item lists with reflection, matching an item by its id, and then
 * taking the laid-out view holder at that position. Every step is checked in the item's
 * highFiveData (count and iLike) and in the row's summary text, then again after the board is
 * opened anew, which fetches it from the server. The high-fives list screen is built from the
 * intent the row starts, driven and then closed by hand.
 */
package com.melvato.movecoachlib;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.highFives.HighFivesActivity;
import com.melvato.movecoachlib.model.RaceAchievement;
import com.melvato.movecoachlib.ui.leaderboard.uiModels.MilestonesItem;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import static com.melvato.movecoachlib.ChallengesJobsTest.column;
import static com.melvato.movecoachlib.ChallengesJobsTest.home;
import static com.melvato.movecoachlib.ChallengesJobsTest.openChallenges;
import static com.melvato.movecoachlib.ChallengesJobsTest.shown;
import static com.melvato.movecoachlib.ChallengesJobsTest.tap;
import static com.melvato.movecoachlib.ChallengesJobsTest.withId;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Dave high-fives Alice's 25-mile milestone on the company board (Bob high-fived
 * it in the seed), sees who high-fived, follows and unfollows Bob from that list, and takes the
 * high-five back. Each step is read back from the server by fetching the board again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h3000dp-xhdpi")
public class HighFiveJobsTest {
    /**
     * The milestone id that position() matches against MilestonesItem.milestoneId on the board.
     */
    private static final String MILESTONE = "402";

    @Test
    public void highFiveAMilestoneSeeWhoFollowUnfollowAndUndo() throws Exception {
        PPMainActivity main = openChallenges("dave@example.com", "dave123");
        tap(main, "Example Health Co");
        waitForRow("milestone " + MILESTONE, () -> row(main));
        String before = summary(main);
        // count is taken before this user's high-five, which the next line confirms by the summary
        // not starting with "You".
        int others = item(main).highFiveData.count;
        assertFalse(before.startsWith("You"));
        // Expected summary after high-fiving. With 0 others it is "You", with 1 it is "You and 1
        // other", and with 2 it is "You and 2 others".
        String mine = "You" + (others == 0 ? "" : " and " + others + " other" + (others > 1 ? "s" : ""));

        // High-five: the row says so at once, and the server keeps it.
        row(main).findViewById(R.id.high_five_image).performClick();
        waitSummary(main, mine);
        // The board is fetched again, so the summary and iLike checked next come from the server,
        // not from the row's local update.
        reopenBoard(main);
        assertEquals(mine, summary(main));
        assertEquals(1, item(main).highFiveData.iLike);

        // Who high-fived: me on top without a follow button, Bob to follow.
        ActivityController<HighFivesActivity> list = openHighFives(main);
        assertEquals("Hi-5s", ((TextView) list.get().findViewById(R.id.toolbar_title)).getText().toString());
        // The first user_name in the list is the signed-in user's own name.
        assertEquals("Dave Diaz", column(list.get().getWindow().getDecorView(), R.id.user_name).get(0));
        assertEquals("+ Follow", followButton(list, "Bob Baker").getText().toString());
        followButton(list, "Bob Baker").performClick();
        // The button turns to "Pending" only after the follow request has gone through the app's
        // background work, hence the wait. contentEquals is used because getText returns a
        // CharSequence.
        Device.waitFor("pending", () -> "Pending".contentEquals(followButton(list, "Bob Baker").getText()));
        close(list);

        // Opened again from the same row: still one row for me.
        ActivityController<HighFivesActivity> again = openHighFives(main);
        // Opening the list a second time from the same row must not add the signed-in user to it
        // again.
        assertEquals(1, Collections.frequency(column(again.get().getWindow().getDecorView(), R.id.user_name), "Dave Diaz"));
        close(again);

        // The server keeps the follow request; unfollow it from the list.
        reopenBoard(main);
        // After a fresh fetch, "Pending" here shows that the server kept the follow request.
        ActivityController<HighFivesActivity> fresh = openHighFives(main);
        assertEquals(1, Collections.frequency(column(fresh.get().getWindow().getDecorView(), R.id.user_name), "Dave Diaz"));
        assertEquals("Pending", followButton(fresh, "Bob Baker").getText().toString());
        followButton(fresh, "Bob Baker").performClick();
        // Tapping "Pending" opens a confirmation dialog instead of unfollowing at once;
        // ShadowDialog hands back the latest dialog shown.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Unfollow this user?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.waitFor("unfollowed", () -> "+ Follow".contentEquals(followButton(fresh, "Bob Baker").getText()));
        close(fresh);
        reopenBoard(main);
        ActivityController<HighFivesActivity> after = openHighFives(main);
        assertEquals("+ Follow", followButton(after, "Bob Baker").getText().toString());
        close(after);

        // Undo the high-five: back to what it was, on screen and on the server.
        // (The list screen moved me to the top of the row's shared list, so until the board is
        // fetched again the row names the first one left in it.)
        row(main).findViewById(R.id.high_five_image).performClick();
        // Waits for both the item's iLike and the visible summary, since the item and the row text
        // change separately.
        Device.waitFor("hi-5 taken back", () -> item(main).highFiveData.iLike == 0 && !summary(main).startsWith("You"));
        assertEquals(others, item(main).highFiveData.count);
        reopenBoard(main);
        // After a fresh fetch the summary must match exactly what it was before the first
        // high-five.
        assertEquals(before, summary(main));
        assertEquals(0, item(main).highFiveData.iLike);
        assertEquals(others, item(main).highFiveData.count);
    }

    /** A second tap while the first hi-5 is on its way counts once. */
    @Test
    public void doubleTapOnAMilestoneHighFivesOnce() throws Exception {
        PPMainActivity main = openChallenges("dave@example.com", "dave123");
        tap(main, "Example Health Co");
        waitForRow("milestone " + MILESTONE, () -> row(main));
        int others = item(main).highFiveData.count;
        View image = row(main).findViewById(R.id.high_five_image);
        // The two clicks run back to back, before the main looper has run any result of the first
        // one.
        image.performClick();
        image.performClick();
        Device.waitFor("hi-5", () -> item(main).highFiveData.iLike == 1);
        // Settles after iLike turns to 1 so that a second request, had it been sent, would be
        // counted too: the count must be others + 1, not + 2.
        Device.settle(500);
        assertEquals(others + 1, item(main).highFiveData.count);
    }

    /**
     * The race branch on the latest achievements: when only I high-fived, the list screen says
     * "way to go" instead of listing; and nobody gets a hi-5 control on their own achievements.
     */
    @Test
    public void raceHighFiveByMeAloneAndNoneOnOwnRows() throws Exception {
        final PPMainActivity main = openChallenges("dave@example.com", "dave123");
        tap(main, "Example Health Co");
        tap(main, "Latest results");
        waitForRow("race 305", () -> raceRow(main));
        // The race starts with no high-fives, so its follower text is hidden.
        assertEquals(0, race(main).highFiveData.count);
        assertEquals(View.GONE, raceRow(main).findViewById(R.id.high_five_followers_text).getVisibility());

        raceRow(main).findViewById(R.id.high_five_image).performClick();
        // With only this user having high-fived, the follower text reads just "You".
        Device.waitFor("hi-5 on the race", () -> "You".contentEquals(((TextView) raceRow(main).findViewById(R.id.high_five_followers_text)).getText()));
        raceRow(main).findViewById(R.id.high_five_followers_text).performClick();
        ActivityController<HighFivesActivity> list = Robolectric.buildActivity(HighFivesActivity.class, Device.nextStarted(main)).setup();
        // With no one else to list, the list screen shows its empty view holding the
        // high_fives_way_to_go text.
        assertEquals(View.VISIBLE, list.get().findViewById(R.id.empty_view).getVisibility());
        assertTrue(AppStartTest.texts(list.get().getWindow().getDecorView())
                .contains(list.get().getString(R.string.high_fives_way_to_go)));
        close(list);

        // Going back and tapping "Latest results" again lists the achievements anew, so iLike is
        // read from the newly listed item.
        ChallengesJobsTest.back(main);
        tap(main, "Latest results");
        assertEquals(1, race(main).highFiveData.iLike);
        raceRow(main).findViewById(R.id.high_five_image).performClick();
        // Once the high-five is taken back, the follower text is hidden again.
        Device.waitFor("hi-5 taken back", () -> raceRow(main).findViewById(R.id.high_five_followers_text).getVisibility() == View.GONE);
        ChallengesJobsTest.back(main);
        tap(main, "Latest results");
        waitForRow("race 305", () -> raceRow(main));
        assertEquals(0, race(main).highFiveData.count);

        // Carol sees no hi-5 control on her own race, but one on Alice's.
        PPMainActivity carol = openChallenges("carol@example.com", "carol123");
        tap(carol, "Example Health Co");
        tap(carol, "Latest results");
        // On the owner's own race the hi-5 image is INVISIBLE.
        assertEquals(View.INVISIBLE, raceRow(carol).findViewById(R.id.high_five_image).getVisibility());
        // Each user name is walked up its parents to the row view that sits directly in the
        // RecyclerView. The hi-5 image is then checked in that same row.
        for (View name : withId(carol.getWindow().getDecorView(), R.id.username)) {
            View r = name;
            while (!(r.getParent() instanceof RecyclerView)) {
                r = (View) r.getParent();
            }
            int expected = "Carol Chen".contentEquals(((TextView) name).getText()) ? View.INVISIBLE : View.VISIBLE;
            assertEquals(((TextView) name).getText().toString(), expected, r.findViewById(R.id.high_five_image).getVisibility());
        }
    }

    /** Carol's Spring Marathon on the latest achievements. */
    private static RaceAchievement race(PPMainActivity main) {
        return (RaceAchievement) achievements(main).get(racePosition(main));
    }

    /**
     * findViewHolderForAdapterPosition gives null until the row is laid out, so itemView then
     * throws; waitForRow catches that and keeps waiting.
     */
    private static View raceRow(PPMainActivity main) {
        RecyclerView rv = (RecyclerView) shown(main).getView().findViewById(R.id.achievements_recycler);
        return rv.findViewHolderForAdapterPosition(racePosition(main)).itemView;
    }

    /**
     * Matches a RaceAchievement whose typeId is "305" and throws an AssertionError when none is
     * listed, which waitForRow also treats as not yet.
     */
    private static int racePosition(PPMainActivity main) {
        List<?> items = achievements(main);
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof RaceAchievement && "305".equals(((RaceAchievement) items.get(i)).typeId)) {
                return i;
            }
        }
        throw new AssertionError("race 305 not listed");
    }

    /**
     * Reads the adapter's private achievementItems list by reflection; positions in it are adapter
     * positions.
     */
    private static List<?> achievements(PPMainActivity main) {
        RecyclerView rv = (RecyclerView) shown(main).getView().findViewById(R.id.achievements_recycler);
        return ReflectionHelpers.getField(rv.getAdapter(), "achievementItems");
    }

    private static RecyclerView board(PPMainActivity main) {
        return (RecyclerView) shown(main).getView().findViewById(R.id.challenges_recycler);
    }

    private static int position(PPMainActivity main) {
        // Reads the board adapter's private items list, which holds more than milestone items, so
        // the type is checked before the id.
        List<?> items = ReflectionHelpers.getField(board(main).getAdapter(), "items");
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MilestonesItem && MILESTONE.equals(((MilestonesItem) items.get(i)).milestoneId)) {
                return i;
            }
        }
        throw new AssertionError("milestone " + MILESTONE + " not on the board");
    }

    private static MilestonesItem item(PPMainActivity main) {
        List<?> items = ReflectionHelpers.getField(board(main).getAdapter(), "items");
        return (MilestonesItem) items.get(position(main));
    }

    /**
     * Throws while the row isn't laid out, just as raceRow does.
     */
    private static View row(PPMainActivity main) {
        return board(main).findViewHolderForAdapterPosition(position(main)).itemView;
    }

    private static String summary(PPMainActivity main) {
        TextView t = (TextView) row(main).findViewById(R.id.high_five_followers_text);
        // A hidden follower text reads as "", so a row with no high-fives compares as an empty
        // summary.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : "";
    }

    private static void waitSummary(PPMainActivity main, String expected) throws Exception {
        Device.waitFor("hi-5 summary " + expected, () -> expected.equals(summary(main)));
    }

    /** Back to the Challenges list and into the company board again, which fetches it anew. */
    private static void reopenBoard(PPMainActivity main) throws Exception {
        // Goes home and taps the board again, so its items are fetched anew, then waits for the
        // milestone row.
        home(main);
        tap(main, "Example Health Co");
        waitForRow("milestone " + MILESTONE, () -> row(main));
    }

    /** Waits for the row to be laid out: a board's items come from the server. */
    private static void waitForRow(String what, Callable<View> row) throws Exception {
        // Any assertion or runtime error from the lookup, such as the item not being listed or the
        // row not being laid out, counts as not ready yet.
        Device.waitFor(what, () -> {
            try {
                return row.call() != null;
            } catch (AssertionError | RuntimeException e) {
                return false;
            }
        });
    }

    private static ActivityController<HighFivesActivity> openHighFives(PPMainActivity main) throws Exception {
        row(main).findViewById(R.id.high_five_followers_text).performClick();
        Intent intent = Device.nextStarted(main);
        assertEquals(HighFivesActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<HighFivesActivity> c = Robolectric.buildActivity(HighFivesActivity.class, intent).setup();
        // Lets the list screen load who high-fived before the test reads its rows.
        Device.settle(300);
        return c;
    }

    private static Button followButton(ActivityController<HighFivesActivity> list, String name) {
        for (View row : withId(list.get().getWindow().getDecorView(), R.id.user_name)) {
            if (name.contentEquals(((TextView) row).getText())) {
                View r = row;
                // Climbs from the name view to the row view that sits directly in the
                // RecyclerView, so the follow button found belongs to that same row.
                while (!(r.getParent() instanceof RecyclerView)) {
                    r = (View) r.getParent();
                }
                return (Button) r.findViewById(R.id.follow_button);
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    private static void close(ActivityController<HighFivesActivity> list) throws Exception {
        // Finishes the list screen before ending its lifecycle, then settles so the main screen
        // can handle what follows.
        list.get().finish();
        list.pause().stop().destroy();
        Device.settle(200);
    }
}
