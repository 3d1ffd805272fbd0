/*
 * Exercises the invite-friends flow against the test server. makeDavesChallenge seeds follow
 * relations and a challenge, and inviteFriendsIntent signs the inviter in and captures the intent
 * that the dashboard's invite button starts; each test builds the invite screen from that intent.
 * The people list loads asynchronously, so showsOnly polls until the expected names are present,
 * the excluded ones absent and the spinner gone. frames advances the main looper while drawing, so
 * animations and list layout complete. The send test walks invite, confirm and result delivery by
 * hand through Robolectric shadows, then reads each invitee's status from the server.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.createChallenge.ConfirmInviteFriendsActivity;
import com.melvato.movecoachlib.ui.createChallenge.InviteFriendsActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static com.melvato.movecoachlib.ChallengeCreateJobsTest.api;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.challenge;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.clickRow;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.find;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.open;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.openChallenges;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.status;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.waitForText;
import static com.melvato.movecoachlib.ChallengeDashboardJobsTest.makeChallenge;
import static com.melvato.movecoachlib.Device.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Inviting friends to a challenge from its dashboard: search by name, the
 * filters, paging, selecting, confirming and sending, and the e-mail invite. Dave invites; the test makes
 * Carol his follower and Bob someone he follows, so the two follow filters give different people.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class ChallengeInviteJobsTest {

    @Test
    public void searchAndFiltersNarrowThePeopleToInvite() throws Exception {
        // The inviter's own name must never be offered.
        final InviteFriendsActivity invite = openInviteFriends(makeDavesChallenge());
        showsOnly(invite, new String[]{"Alice Anders", "Bob Baker", "Carol Chen"}, new String[]{"Dave Diaz"});

        // A lower-case fragment of one surname narrows the list to that single person.
        search(invite, "bak");
        showsOnly(invite, new String[]{"Bob Baker"}, new String[]{"Alice Anders", "Carol Chen"});
        // Clearing the search restores the full list before the filters are tried.
        search(invite, "");

        // A null choice means a check row with no dialog; filter clears the drawer first, so each
        // filter here is applied alone.
        filter(invite, R.id.followers_filter_container, null);
        showsOnly(invite, new String[]{"Carol Chen"}, new String[]{"Bob Baker"});
        filter(invite, R.id.following_filter_container, null);
        showsOnly(invite, new String[]{"Bob Baker"}, new String[]{"Carol Chen"});
        // These rows open a list dialog, from which the named choice is picked.
        filter(invite, R.id.exec_filter_container, "Team Falcon");
        showsOnly(invite, new String[]{"Alice Anders", "Carol Chen"}, new String[]{"Bob Baker"});
        filter(invite, R.id.team_filter_container, "Lunch Runners");
        showsOnly(invite, new String[]{"Alice Anders", "Bob Baker"}, new String[]{"Carol Chen"});
        filter(invite, R.id.athlete_type_filter_container, "Cyclist");
        showsOnly(invite, new String[]{"Carol Chen"}, new String[]{"Alice Anders", "Bob Baker"});
    }

    @Test
    public void searchCutOffByLeavingTheScreenRunsAgainOnReturn() throws Exception {
        ActivityController<InviteFriendsActivity> screen =
                Robolectric.buildActivity(InviteFriendsActivity.class, inviteFriendsIntent(makeDavesChallenge())).setup();
        InviteFriendsActivity invite = screen.get();
        showsOnly(invite, new String[]{"Alice Anders", "Bob Baker"}, new String[]{"Dave Diaz"});
        EditText box = (EditText) invite.findViewById(R.id.search);
        box.setText("bak");
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Pausing straight after Done interrupts the search; the filtered list must still appear
        // after resume, so the search has to run again.
        screen.pause().resume();
        showsOnly(invite, new String[]{"Bob Baker"}, new String[]{"Alice Anders", "Carol Chen"});
    }

    @Test
    public void chosenFriendsAndAnEmailInviteReachTheServer() throws Exception {
        String name = makeDavesChallenge();
        final InviteFriendsActivity invite = openInviteFriends(name);
        showsOnly(invite, new String[]{"Alice Anders", "Carol Chen"}, new String[0]);

        // By e-mail, from the row after the last page.
        RecyclerView list = (RecyclerView) invite.findViewById(R.id.recycler_view);
        // The e-mail row only appears after the last page, so emailRow scrolls until it is there.
        emailRow(invite, list).performClick();
        Device.settle(200);
        Dialog email = ShadowDialog.getLatestDialog();
        TextView note = (TextView) email.findViewById(R.id.bad_email_text);
        ((EditText) email.findViewById(R.id.email_edit_text)).setText("bob@example.com");
        email.findViewById(R.id.email_button).performClick();
        // The note is read right after the tap, and the wait ends when the server's answer
        // replaces that text.
        final String before = note.getText().toString();
        Device.waitFor("the e-mail invite's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !note.getText().toString().equals(before);
            }
        });
        assertTrue(note.getText().toString(), note.getText().toString().contains("bob@example.com"));
        email.dismiss();
        // Back to the top, with frames drawn, so the first rows are laid out for clickRow.
        list.scrollToPosition(0);
        frames(invite);

        // Pick three, which then look picked; Erin dropped on the confirm screen stays picked after Back.
        View people = invite.getWindow().getDecorView();
        clickRow(people, "Alice Anders");
        clickRow(people, "Carol Chen");
        clickRow(people, "Erin Evans");
        TextView erin = find(people, "Erin Evans");
        // A picked row's container, two levels above the name, is selected, and its name colour
        // differs from that of an unpicked row.
        assertTrue(((View) erin.getParent().getParent()).isSelected() && erin.getCurrentTextColor() != find(people, "Frank Foster").getCurrentTextColor());
        invite.findViewById(R.id.next_button).performClick();
        // The shadow hands over the intent that the Next button started, and open builds the
        // confirm screen from it.
        ConfirmInviteFriendsActivity dropped = open(ConfirmInviteFriendsActivity.class, shadowOf(invite).getNextStartedActivityForResult().intent);
        ((View) find(dropped.getWindow().getDecorView(), "Erin Evans").getParent().getParent()).findViewById(R.id.remove_button).performClick();
        // Going back from the confirm screen keeps the removed person picked on the invite screen,
        // as the next confirm screen's count shows.
        dropped.onBackPressed();
        invite.findViewById(R.id.next_button).performClick();
        Intent next = shadowOf(invite).getNextStartedActivityForResult().intent;
        ConfirmInviteFriendsActivity confirm = open(ConfirmInviteFriendsActivity.class, next);
        // The count on the button reflects all three picks.
        assertTrue(shown(confirm.getWindow().getDecorView()).contains("INVITE 3 PEOPLE"));
        confirm.findViewById(R.id.next_button).performClick();
        // The confirm screen finishes once its invites are sent.
        Device.waitFor("the invites sent", () -> confirm.isFinishing());
        assertEquals(ConfirmInviteFriendsActivity.RESULT_CODE_SUCCESS, shadowOf(confirm).getResultCode());
        // The confirm screen's result code is passed by hand to the invite screen, which then
        // finishes itself.
        shadowOf(invite).receiveResult(next, shadowOf(confirm).getResultCode(), null);
        assertTrue(invite.isFinishing());

        String dave = Device.loginPage("dave@example.com", "dave123");
        // Each invited person's participant status on the server reads pending.
        assertEquals("pending", status(challenge(dave, name), "1"));
        assertEquals("pending", status(challenge(dave, name), "3"));
        assertEquals("pending", status(challenge(dave, name), "2"));
    }

    /**
     * Paging: Dave has 24 others to invite; the server's first page of 20 shows alone, and
     * scrolling to its end loads the remaining 4 after them, each once. A short screen, so the
     * first page doesn't fit without scrolling.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void scrollingToTheEndLoadsTheNextPage() throws Exception {
        final InviteFriendsActivity invite = openInviteFriends(makeChallenge(Device.loginPage("dave@example.com", "dave123"), "Paging Test"));
        final RecyclerView list = (RecyclerView) invite.findViewById(R.id.recycler_view);
        // With an empty hidden list, this only waits for the first name and for the spinner to go.
        showsOnly(invite, new String[]{"Alice Anders"}, new String[0]);
        frames(invite);
        // Only the first page of 20 is loaded before any scrolling.
        assertEquals(20, list.getAdapter().getItemCount());

        // A scroll far past the end reaches the last row and so triggers the next page.
        list.scrollBy(0, 100000);
        Device.waitFor("the next page", () -> list.getAdapter().getItemCount() > 20);
        // The full list of 24 names in order shows each person once, with no page repeated.
        assertEquals(Arrays.asList("Alice Anders", "Bob Baker", "Carol Chen", "Erin Evans", "Frank Foster", "Grace Green",
                "Hank Hill", "Ivy Irwin", "Jack Jones", "Kate Kim", "Leo Lopez", "Mia Moore", "Ned Nolan", "Olga Owens",
                "Paul Park", "Quinn Quade", "Rosa Reyes", "Sam Stone", "Tina Torres", "Uma Upton",
                "Victor Vance", "Wendy Wu", "Xavier Xu", "Yara Young"), names(invite, list));
        // The 25 rows are the 24 people plus one row without a name field, which names skips.
        assertEquals(25, list.getAdapter().getItemCount());
    }

    /** Scrolls to the list's end until the last page is in and the e-mail row after it shows. */
    static View emailRow(final InviteFriendsActivity invite, final RecyclerView list) throws Exception {
        // A one-element array lets the lambda hand the found holder back, since the locals it
        // captures must be effectively final.
        final RecyclerView.ViewHolder[] last = new RecyclerView.ViewHolder[1];
        Device.waitFor("the e-mail row after the last page", () -> {
            // Each poll scrolls to the end again and draws frames, so a freshly loaded page is
            // laid out before the last row is checked.
            list.scrollBy(0, 100000);
            frames(invite);
            last[0] = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
            // The adapter uses layout ids as view types, so the e-mail row is recognised by
            // R.layout.row_email.
            return last[0] != null && last[0].getItemViewType() == R.layout.row_email;
        });
        return last[0].itemView;
    }

    /** The names on the list's person rows, scrolling to each row in turn. */
    static List<String> names(InviteFriendsActivity invite, RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Scrolling to the row and drawing frames binds its holder before it is looked up.
            list.scrollToPosition(i);
            frames(invite);
            TextView name = (TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.name);
            // Rows without a name field are left out.
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /**
     * Dave's own challenge; Carol follows Dave and Dave follows Bob (made here, each approved by
     * the one followed).
     */
    static String makeDavesChallenge() throws Exception {
        String dave = Device.loginPage("dave@example.com", "dave123");
        // Each follow is made by the follower and then approved by the user followed, in that
        // order.
        api("POST", "follow/4", Device.loginPage("carol@example.com", "carol123"), null);
        api("PUT", "followers/approve/3", dave, null);
        api("POST", "follow/2", dave, null);
        api("PUT", "followers/approve/4", Device.loginPage("bob@example.com", "bob123"), null);
        return makeChallenge(dave, "Invite Test");
    }

    /** Dave signs in, opens the challenge's dashboard and taps its invite button. */
    static InviteFriendsActivity openInviteFriends(String name) throws Exception {
        return open(InviteFriendsActivity.class, inviteFriendsIntent(name));
    }

    /** What openInviteFriends opens, for a test that pauses and resumes the screen. */
    static Intent inviteFriendsIntent(String name) throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        openChallenges(main);
        clickRow(main.getWindow().getDecorView(), name);
        waitForText(main, "Log workouts; the most distance wins. | See Details");
        main.findViewById(R.id.invite_container).performClick();
        // Device.nextStarted returns the intent that the invite tap started; the main screen is
        // left as it is.
        return Device.nextStarted(main);
    }

    /**
     * Polls until every shownNames entry is on screen, no hiddenNames entry is, and the loading
     * view is not visible; an empty array skips its check.
     */
    static void showsOnly(final InviteFriendsActivity invite, final String[] shownNames, final String[] hiddenNames) throws Exception {
        Device.waitFor("the people list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String n : shownNames) {
                    if (find(invite.getWindow().getDecorView(), n) == null) {
                        return false;
                    }
                }
                for (String n : hiddenNames) {
                    if (find(invite.getWindow().getDecorView(), n) != null) {
                        return false;
                    }
                }
                return invite.findViewById(R.id.loading).getVisibility() != View.VISIBLE;
            }
        });
    }

    /** Types into the search box and presses the keyboard's Done. */
    static void search(InviteFriendsActivity invite, String text) throws Exception {
        EditText box = (EditText) invite.findViewById(R.id.search);
        // Done on the keyboard submits the query; the 200 ms settle gives the request time to
        // start.
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Device.settle(200);
    }

    /**
     * Opens the filter drawer, clears it, sets one filter (a check row, or a row whose list dialog
     * offers the choice) and applies it.
     */
    static void filter(InviteFriendsActivity invite, int row, String choice) throws Exception {
        invite.findViewById(R.id.filter_button).performClick();
        // Frames let the drawer slide open before its buttons are used.
        frames(invite);
        // Clearing first means only the one filter set here is applied, not those left by earlier
        // calls.
        invite.findViewById(R.id.clear_button).performClick();
        invite.findViewById(row).performClick();
        if (choice != null) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            int i = 0;
            // Scans the dialog's items for the one whose text equals choice; i ends at the count
            // when none match, which the next assertion reports.
            while (i < d.getListView().getCount() && !choice.equals(String.valueOf(d.getListView().getItemAtPosition(i)))) {
                i++;
            }
            assertTrue(choice + " offered", i < d.getListView().getCount());
            // The clicked view is passed as null, and the position also serves as the item id.
            d.getListView().performItemClick(null, i, i);
            Device.settle(100);
        }
        invite.findViewById(R.id.apply_button).performClick();
        frames(invite);
        Device.settle(200);
    }

    /** The display's part: a second of frames, so the drawer's slide runs to its end. */
    static void frames(Activity activity) {
        View screen = activity.getWindow().getDecorView();
        // Draws into an off-screen bitmap the size of the decor view, so the window must already
        // be laid out with a non-zero size.
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 17 ms advance the main looper by about 1.02 s, drawing after each step so
        // animations progress frame by frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            screen.draw(canvas);
        }
    }
}
