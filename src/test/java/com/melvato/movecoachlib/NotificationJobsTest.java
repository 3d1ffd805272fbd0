/*
 * Changes users' notifications and requests on the server with Device.api, then checks that the
 * main screen's Notifications section shows them, and that reading or answering them changes what
 * the server returns. find scans a response array for the first object whose fields match given
 * key/value pairs. row searches the Requests RecyclerView's attached children, scrolling half a
 * screen on each miss so that the next check sees further rows. answer combines these: it waits
 * for a row, taps one of its buttons and waits for the row's outcome label.
 */
package com.melvato.movecoachlib;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Notifications and requests: the Notifications section of the main screen
 * against the server replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest {

    @Test
    public void notificationsShowTheServersListAndMarkUnreadOnesRead() throws Exception {
        final PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        Device.waitFor("the sync after sign-in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The sync after sign-in is detected by the notifications summary timestamp moving
                // away from "0".
                return !"0".equals(SharedPrefs.getNotificationsSummaryTimestamp());
            }
        });
        // Then Bob high-fives one of Dave's milestones: Dave gets a new unread notification.
        String bob = Device.loginPage("bob@example.com", "bob123");
        final String dave = Device.loginPage("dave@example.com", "dave123");
        // nanoTime gives a typeID unlikely to match any earlier high five, so find picks out this
        // one.
        String milestone = String.valueOf(System.nanoTime());
        Device.api("PUT", "movecoachapi/v3/user/hi5?athleteid=4&type=milestone&typeID=" + milestone, bob, null, null);
        // The new notification is matched by type and recordID, and it must start unviewed on the
        // server.
        final JsonObject note = find(Device.api("GET", "notifications/user/?includeChallenges=1", dave, null, null), "type", "milestoneHi5", "recordID", milestone);
        assertEquals(0, note.get("viewed").getAsInt());

        main.findViewById(R.id.tab_notifications).performClick();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        Device.waitFor("the high five on the Notifications tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check passes when the message text appears in any text under the window's
                // decor view.
                return AppStartTest.texts(main.getWindow().getDecorView()).toString().contains(note.get("message").getAsString());
            }
        });
        final String id = note.get("ID").getAsString();
        Device.waitFor("the notification marked read on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Showing the tab is expected to flip viewed to 1 on the server for this
                // notification ID.
                return find(Device.api("GET", "notifications/user/?includeChallenges=1", dave, null, null), "ID", id).get("viewed").getAsInt() == 1;
            }
        });
    }

    @Test
    public void aFollowRequestAndAChallengeInviteAreAccepted() throws Exception {
        // Alice's seeded requests: Dave asked to follow her and invited her to his challenge 704.
        String alice = Device.loginPage("alice@example.com", "alice123");
        // The requests checked below are seeded, so signing in alone brings them into the Requests
        // tab.
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        main.findViewById(R.id.tab_notifications).performClick();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();

        // The text only needs to be contained in a row's request_text, so a longer row text still
        // matches.
        answer(main, "Dave Diaz wants to follow you.", R.id.accept_button, R.id.request_accepted_text);
        answer(main, "Dave Diaz invited you to New Year Countdown.", R.id.accept_button, R.id.request_accepted_text);

        // Answered requests must be gone from the actionable list.
        String requests = Device.api("GET", "notifications/user/?includeActionable=2&includeChallenges=1", alice, null, null);
        assertNull(find(requests, "type", "followRequest", "senderID", "4"));
        assertNull(find(requests, "type", "challengeInvite", "recordID", "704"));
        // With an odd number of arguments, find looks in response.followers instead of messages.
        assertNotNull(find(Device.api("GET", "followers/summary/1", alice, null, null), "followers", "ID", "4"));
        // Accepting the invite must make this user's own status in challenge 704 "joined".
        assertEquals("joined", self(Device.api("GET", "challenge/704", alice, null, null)));
    }

    @Test
    public void aFollowRequestIsIgnoredAndAChallengeInviteDeclined() throws Exception {
        // Bob asks to follow Carol, Dave invites Carol to his challenge 704.
        String bob = Device.loginPage("bob@example.com", "bob123");
        String dave = Device.loginPage("dave@example.com", "dave123");
        String carol = Device.loginPage("carol@example.com", "carol123");
        // The fresh requests are created before sign-in, so the sync brings them in.
        Device.api("POST", "follow/3", bob, null, null);
        Device.api("POST", "challenge/704/participants/3", dave, null, null);

        final PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        main.findViewById(R.id.tab_notifications).performClick();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();

        answer(main, "Bob Baker wants to follow you.", R.id.ignore_button, R.id.request_ignored_text);
        answer(main, "Dave Diaz invited you to New Year Countdown.", R.id.ignore_button, R.id.request_ignored_text);

        String requests = Device.api("GET", "notifications/user/?includeActionable=2&includeChallenges=1", carol, null, null);
        assertNull(find(requests, "type", "followRequest", "senderID", "2"));
        assertNull(find(requests, "type", "challengeInvite", "recordID", "704"));
        String summary = Device.api("GET", "followers/summary/3", carol, null, null);
        // Ignoring the request must leave the requester neither a follower nor pending.
        assertNull(find(summary, "followers", "ID", "2"));
        assertNull(find(summary, "pending", "ID", "2"));
        assertEquals("declined", self(Device.api("GET", "challenge/704", carol, null, null)));
    }

    /** Waits for the request's row on the Requests tab, taps the button and waits for the row's label. */
    private static void answer(final PPMainActivity main, final String text, int button, final int label) throws Exception {
        // A one-element array lets the anonymous Callable hand the found row back, because the
        // Callable can only capture final locals.
        final View[] row = new View[1];
        Device.waitFor("the row \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                row[0] = row(main, text);
                return row[0] != null;
            }
        });
        row[0].findViewById(button).performClick();
        Device.waitFor("the answered row \"" + text + "\"", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The row is looked up afresh instead of reusing row[0], because the list's
                // children can change after the click.
                View r = row(main, text);
                return r != null && r.findViewById(label).getVisibility() == View.VISIBLE;
            }
        });
    }

    private static View row(PPMainActivity main, String text) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.requests_recycler);
        // A missing list (section not yet shown) makes the loop skip and the method return null,
        // so the wait tries again.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.request_text);
            if (t.getText().toString().contains(text)) {
                return list.getChildAt(i);
            }
        }
        if (list != null) {
            // Scrolls on, as a person looks further down the list.
            list.scrollBy(0, list.getHeight() / 2);
        }
        return null;
    }

    /** The first object of response.messages (or of response.&lt;list&gt;) whose keys have the values. */
    static JsonObject find(String answer, String... keyValues) {
        JsonObject response = new JsonParser().parse(answer).getAsJsonObject().getAsJsonObject("response");
        // With an odd count, the first argument names the array to search. For example, find(s,
        // "followers", "ID", "4") searches response.followers for ID "4". With an even count the
        // array searched is "messages".
        String list = keyValues.length % 2 == 1 ? keyValues[0] : "messages";
        for (JsonElement e : response.getAsJsonArray(list)) {
            boolean match = true;
            // Pairs start at index 1 when a list name was given, otherwise at 0. Every pair must
            // match, and a missing key fails the match. getAsString compares numbers in string
            // form, so a number 4 equals "4".
            for (int i = keyValues.length % 2; i < keyValues.length; i += 2) {
                JsonElement v = e.getAsJsonObject().get(keyValues[i]);
                match &= v != null && v.getAsString().equals(keyValues[i + 1]);
            }
            if (match) {
                return e.getAsJsonObject();
            }
        }
        // Returns null when no object matches, which is what the assertNull checks rely on.
        return null;
    }

    private static String self(String challenge) {
        // Reads response.self.status.name, the viewer's own status in the challenge, such as
        // "joined" or "declined".
        return new JsonParser().parse(challenge).getAsJsonObject().getAsJsonObject("response")
                .getAsJsonObject("self").getAsJsonObject("status").get("name").getAsString();
    }
}
