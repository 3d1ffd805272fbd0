/*
 * Drives the challenge dashboard end to end on a Robolectric screen against the test server. Each
 * test makes its own uniquely named challenges through the shared API helpers, signs a user in and
 * opens the challenge from the Challenges list. It then acts on the dashboard and its details
 * view. Each UI action is followed by a Device.waitFor poll or a fixed settle. Results are checked
 * both on screen and by reading the challenge back from the server with challenge and status.
 * seeDetails must only be called once the dashboard description has loaded.
 */
package com.melvato.movecoachlib;

import android.content.DialogInterface;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.Callable;

import static com.melvato.movecoachlib.ChallengeCreateJobsTest.api;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.challenge;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.clickRow;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.dialogTexts;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.openChallenges;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.pressDialogButton;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.status;
import static com.melvato.movecoachlib.ChallengeCreateJobsTest.waitForText;
import static com.melvato.movecoachlib.Device.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A challenge's dashboard and its details and rules; an invited user joins or
 * declines, a participant quits, the owner turns participant invites off and cancels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class ChallengeDashboardJobsTest {

    @Test
    public void ownerSeesDetailsTurnsParticipantInvitesOffAndCancels() throws Exception {
        // The login token is only used for server calls; the screen signs in separately below.
        String alice = Device.loginPage("alice@example.com", "alice123");
        String name = makeChallenge(alice, "Owner Test");

        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        openChallenges(main);
        clickRow(main.getWindow().getDecorView(), name);
        // The description ends in the "See Details" link that seeDetails taps, so it must be on
        // screen before anything else is read.
        waitForText(main, "Log workouts; the most distance wins. | See Details");
        // For the challenge's owner the joined header shows and the pending one stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.joined_challenge_header).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.pending_challenge_header).getVisibility());

        seeDetails(main);
        List<String> details = shown(main.getWindow().getDecorView());
        assertTrue(details.toString(), details.contains("Distance Challenge"));
        assertTrue(details.toString(), details.contains("Every logged workout of an allowed type counts by its distance."));
        assertTrue(details.toString(), details.contains("Run, Walk "));
        // makeChallenge sets the end ten days from today, so the same date is rebuilt here in the
        // screen's "MMMM d, yyyy" form with the fixed 11:59 PM end time.
        assertTrue(details.toString(), details.contains(DateTime.now().plusDays(10).toString("MMMM d, yyyy") + " at 11:59 PM"));
        // The owner is offered no quit option.
        assertEquals(View.GONE, main.findViewById(R.id.quit_container).getVisibility());

        // makeChallenge sends openInvite as 1, so the switch starts checked.
        final SwitchCompat invites = (SwitchCompat) main.findViewById(R.id.invite_switch);
        assertTrue(invites.isChecked());
        invites.performClick();
        // The wait treats a re-enabled switch as the end of the request the tap started, and only
        // then is the server read.
        Device.waitFor("the invite setting sent", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return invites.isEnabled();
            }
        });
        assertFalse(challenge(alice, name).get("openInvite").getAsBoolean());

        main.findViewById(R.id.cancel_label).performClick();
        // The create-challenge row is only found once the list is back, which marks the cancel as
        // done.
        Device.waitFor("the challenges list again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.create_challenge_container) != null;
            }
        });
        // challenge returns null once the owner's challenges no longer include this name.
        assertNull("a cancelled challenge is no longer mine", challenge(alice, name));
    }

    @Test
    public void invitedUserJoinsThenQuitsOrDeclines() throws Exception {
        String dave = Device.loginPage("dave@example.com", "dave123");
        String joinName = makeChallenge(dave, "Join Test");
        String declineName = makeChallenge(dave, "Decline Test");
        for (String name : new String[]{joinName, declineName}) {
            // Each challenge gets participant 1 added by its owner; this is the same id whose
            // status is read back after joining, quitting and declining.
            api("POST", "challenge/" + challenge(dave, name).get("ID").getAsString() + "/participants/1", dave, null);
        }

        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        openChallenges(main);
        clickRow(main.getWindow().getDecorView(), joinName);
        waitForText(main, main.getString(R.string.challenge_dashboard_join));
        assertEquals(View.VISIBLE, main.findViewById(R.id.pending_challenge_header).getVisibility());
        List<String> rows = shown(main.getWindow().getDecorView());
        // A pending invitee sees exactly one "request pending" row and two rows at 0 miles.
        assertEquals(rows.toString(), 1, java.util.Collections.frequency(rows, "request pending"));
        assertEquals(rows.toString(), 2, java.util.Collections.frequency(rows, "0 miles"));
        main.findViewById(R.id.join_button).performClick();
        Device.waitFor("the joined dashboard", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.joined_challenge_header).getVisibility() == View.VISIBLE;
            }
        });
        // Joining moves participant 1 to "joined" on the server.
        assertEquals("joined", status(challenge(dave, joinName), "1"));

        seeDetails(main);
        // After joining, the details list includes the owner's display name among the
        // participants.
        assertTrue(shown(main.getWindow().getDecorView()).contains("Dave Diaz"));
        main.findViewById(R.id.quit_label).performClick();
        Device.waitFor("the challenges list again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.create_challenge_container) != null;
            }
        });
        assertEquals("quit", status(challenge(dave, joinName), "1"));

        // The second challenge must be listed again before its row can be clicked.
        waitForText(main, declineName);
        clickRow(main.getWindow().getDecorView(), declineName);
        waitForText(main, main.getString(R.string.challenge_dashboard_decline));
        main.findViewById(R.id.decline_button).performClick();
        // Cancelling the confirmation leaves the invite unanswered, so both buttons must be usable
        // again for the real decline.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(main.findViewById(R.id.join_button).isEnabled() && main.findViewById(R.id.decline_button).isEnabled());
        main.findViewById(R.id.decline_button).performClick();
        assertTrue(dialogTexts().contains("Are you sure you want to decline this challenge?"));
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        Device.waitFor("the challenges list again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.create_challenge_container) != null;
            }
        });
        assertEquals("declined", status(challenge(dave, declineName), "1"));
    }

    @Test
    public void requestsCutOffByLeavingTheScreenCanBeTappedAgain() throws Exception {
        String dave = Device.loginPage("dave@example.com", "dave123");
        String joinName = makeChallenge(dave, "Pause Join");
        api("POST", "challenge/" + challenge(dave, joinName).get("ID").getAsString() + "/participants/1", dave, null);
        // The second challenge belongs to the signed-in user, so its details offer cancel instead
        // of join.
        String cancelName = makeChallenge(Device.loginPage("alice@example.com", "alice123"), "Pause Cancel");
        ActivityController<PPMainActivity> screen = Device.signInScreen("alice@example.com", "alice123");
        PPMainActivity main = screen.get();
        openChallenges(main);

        clickRow(main.getWindow().getDecorView(), joinName);
        waitForText(main, main.getString(R.string.challenge_dashboard_join));
        main.findViewById(R.id.join_button).performClick();
        // Pausing right after the tap interrupts the join request; after resume both buttons must
        // be enabled again.
        screen.pause().resume();
        assertTrue(main.findViewById(R.id.join_button).isEnabled() && main.findViewById(R.id.decline_button).isEnabled());
        // Lets callbacks still queued from the cut-off request run before navigating away.
        Device.settle(300);

        main.onBackPressed();
        waitForText(main, cancelName);
        clickRow(main.getWindow().getDecorView(), cancelName);
        waitForText(main, "Log workouts; the most distance wins. | See Details");
        seeDetails(main);
        View cancel = main.findViewById(R.id.cancel_label);
        cancel.performClick();
        screen.pause().resume();
        // Climbs from the cancel label to the nearest ancestor holding the loading view, so the
        // spinner checked belongs to the same details screen; the loop assumes such an ancestor
        // exists.
        View details = cancel;
        while (details.findViewById(R.id.loading) == null) {
            details = (View) details.getParent();
        }
        assertEquals(View.GONE, details.findViewById(R.id.loading).getVisibility());
        assertTrue(cancel.isEnabled());
    }

    /** A distance challenge of the token's user, from today for ten days, open to participant invites. */
    static String makeChallenge(String token, String prefix) throws Exception {
        // nanoTime modulo 100000 adds a suffix of at most five digits, e.g. "Owner Test 4821", so
        // repeated runs rarely clash on names.
        String name = prefix + " " + (System.nanoTime() % 100000);
        DateTime today = DateTime.now();
        // The JSON is built by string concatenation, so the name must not contain quotes; start
        // and end are yyyy-MM-dd, today and today plus ten days.
        JsonObject made = api("POST", "challenge", token, "{\"name\":\"" + name + "\",\"typeID\":1,\"goalTypeID\":1,"
                + "\"start\":\"" + today.toString("yyyy-MM-dd") + "\",\"end\":\"" + today.plusDays(10).toString("yyyy-MM-dd") + "\","
                + "\"allowedTypes\":[41,45],\"distanceUnit\":\"miles\",\"openInvite\":1}");
        // The server's success flag must be true; otherwise the whole response is shown in the
        // failure message.
        assertTrue(made.toString(), made.get("success").getAsBoolean());
        return name;
    }

    /** Taps "See Details" in the dashboard's description. */
    static void seeDetails(PPMainActivity main) throws Exception {
        TextView text = (TextView) main.findViewById(R.id.challenge_text);
        // Collects every ClickableSpan in the description; the first one is taken as the See
        // Details link, so the text must hold at least one.
        ClickableSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), ClickableSpan.class);
        // Calls the span's onClick directly with the TextView, as a tap on the link would.
        links[0].onClick(text);
        Device.settle(300);
        // A visible rules field shows that the details view opened.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rules_value).getVisibility());
    }
}
