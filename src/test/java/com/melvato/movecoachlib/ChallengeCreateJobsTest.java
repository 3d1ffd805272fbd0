/*
 * Drives the challenge-creation wizard screen by screen: each step's Next or Create is clicked,
 * and open turns the started intent into the next activity. Dialog checks read ShadowDialog's
 * latest dialog, so each check follows the action that shows the dialog, and dismissDialog clears
 * it before the test goes on. After Create, the result is checked on the server through api and
 * challenge, using a token from Device.loginPage, and then on the list of a rebuilt main screen.
 * The view helpers search the visible tree for exact text.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvato.movecoachlib.ui.createChallenge.ChallengeReviewActivity;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeActivityTypesActivity;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeDateActivity;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeGoalActivity;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeNameActivity;
import com.melvato.movecoachlib.ui.createChallenge.SelectChallengeTypeActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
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
import static org.robolectric.Shadows.shadowOf;

/**
 * Creating a challenge with the wizard (type, goal, activity types, dates with
 * the minimum duration, name and invite setting, review, upload); the new challenge is then listed
 * in my challenges. Also holds the small screen and server helpers the other challenge job tests use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1280dp-xhdpi")
public class ChallengeCreateJobsTest {

    @Test
    public void wizardCreatesAChallengeThatIsThenInMyChallenges() throws Exception {
        // The nanoTime suffix makes a clash with challenges left on the server by earlier runs
        // unlikely, which matters because challenge looks the result up by name and returns the
        // first match.
        final String name = "Goal Test " + (System.nanoTime() % 100000);
        PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        openChallenges(main);
        main.findViewById(R.id.create_challenge_text).performClick();

        // Type: a workout goal.
        final SelectChallengeTypeActivity type = open(SelectChallengeTypeActivity.class, Device.nextStarted(main));
        // The type list loads before any row in it is tapped.
        waitForText(type, "Workout Goal");
        // Bike picked for a distance challenge first; another type then starts with none picked.
        clickRow(type.getWindow().getDecorView(), "Distance Challenge");
        type.findViewById(R.id.next_button).performClick();
        SelectChallengeGoalActivity distance = open(SelectChallengeGoalActivity.class, Device.nextStarted(type));
        distance.findViewById(R.id.next_button).performClick();
        find(open(SelectChallengeActivityTypesActivity.class, Device.nextStarted(distance)).getWindow().getDecorView(), "Bike").performClick();
        // type is still alive, so the same screen is reused to change the choice.
        clickRow(type.getWindow().getDecorView(), "Workout Goal");
        type.findViewById(R.id.next_button).performClick();

        // Goal: the amount must lie within the goal type's range (1 to 100).
        SelectChallengeGoalActivity goal = open(SelectChallengeGoalActivity.class, Device.nextStarted(type));
        ListView options = (ListView) goal.findViewById(R.id.goal_option_list);
        // The first goal option is chosen by position 0, with its child view passed as a real tap
        // would pass it.
        options.performItemClick(options.getChildAt(0), 0, 0);
        ((EditText) goal.findViewById(R.id.set_goal_edittext)).setText("150");
        goal.findViewById(R.id.next_button).performClick();
        // 150 lies above 100, so Next shows an error dialog instead of moving on.
        assertTrue(dialogTexts().contains("You must enter a number between 1 and 100"));
        dismissDialog();
        // A field emptied again holds no amount, so Next is off until one is typed.
        ((EditText) goal.findViewById(R.id.set_goal_edittext)).setText("");
        assertFalse(goal.findViewById(R.id.next_button).isEnabled());
        ((EditText) goal.findViewById(R.id.set_goal_edittext)).setText("10");
        goal.findViewById(R.id.next_button).performClick();

        // Activity types: run and walk, which then look picked.
        SelectChallengeActivityTypesActivity kinds = open(SelectChallengeActivityTypesActivity.class, Device.nextStarted(goal));
        // Next starts disabled because no activity type is picked yet.
        assertFalse(kinds.findViewById(R.id.next_button).isEnabled());
        TextView run = find(kinds.getWindow().getDecorView(), "Run");
        run.performClick();
        find(kinds.getWindow().getDecorView(), "Walk").performClick();
        // Being picked is checked in two ways: the selected state, and a text colour that differs
        // from the unpicked Bike.
        assertTrue(run.isSelected() && run.getCurrentTextColor() != find(kinds.getWindow().getDecorView(), "Bike").getCurrentTextColor());
        kinds.findViewById(R.id.next_button).performClick();

        // Dates: an end three days after the start is refused (a workout goal lasts a week).
        SelectChallengeDateActivity dates = open(SelectChallengeDateActivity.class, Device.nextStarted(kinds));
        DateTime today = DateTime.now();
        // The start date is never set here, so the three- and ten-day ends are measured from
        // whatever start the screen uses on its own.
        pickDate(dates, R.id.end_date_container, today.plusDays(3));
        dates.findViewById(R.id.next_button).performClick();
        assertTrue(dialogTexts().contains("A workout goal lasts at least a week."));
        dismissDialog();
        // A refused date must not start the next screen.
        assertNull(shadowOf(dates).getNextStartedActivity());
        pickDate(dates, R.id.end_date_container, today.plusDays(10));
        dates.findViewById(R.id.next_button).performClick();

        // Name, and participants may not invite.
        SelectChallengeNameActivity naming = open(SelectChallengeNameActivity.class, Device.nextStarted(dates));
        ((EditText) naming.findViewById(R.id.name_edit_text)).setText(name);
        ((SwitchCompat) naming.findViewById(R.id.invite_switch)).setChecked(false);
        naming.findViewById(R.id.next_button).performClick();

        // Review shows what was chosen; Create uploads it and returns to the main screen.
        ChallengeReviewActivity review = open(ChallengeReviewActivity.class, Device.nextStarted(naming));
        // shown comes from Device; the list doubles as the assertion message, so a failure prints
        // everything visible.
        List<String> shown = shown(review.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(name));
        assertTrue(shown.toString(), shown.contains("Workout Goal"));
        assertTrue(shown.toString(), shown.contains("10 Workouts Goal"));
        assertTrue(shown.toString(), shown.contains("Run, Walk"));
        // The day of the month is unpadded, so a single-digit day has no leading zero.
        assertTrue(shown.toString(), shown.contains("Ends " + today.plusDays(10).toString("MMMM d, YYYY")));
        review.findViewById(R.id.create_button).performClick();
        // Create starts PPMainActivity; that intent is kept to build a fresh main later.
        Intent back = Device.nextStarted(review);
        assertEquals(PPMainActivity.class.getName(), back.getComponent().getClassName());

        // The server keeps it as set up, and my challenges list it.
        JsonObject kept = challenge(Device.loginPage("alice@example.com", "alice123"), name);
        assertEquals(10, kept.getAsJsonObject("goal").get("amount").getAsInt());
        assertFalse(kept.get("openInvite").getAsBoolean());
        // Two selected types, Run and Walk.
        assertEquals(2, kept.getAsJsonArray("selectedTypes").size());
        // A new main built from Create's intent loads its list after the upload, so the new name
        // must appear.
        PPMainActivity again = Robolectric.buildActivity(PPMainActivity.class, back).setup().get();
        openChallenges(again);
        waitForText(again, name);
    }

    // ---- helpers shared by the challenge job tests ----

    static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
        // Checks that the intent targets the expected screen before building it, so a wrong step
        // fails here with both class names.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup drives the activity through create, start, post-create, resume and visible before
        // it is returned.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        Device.settle(100);
        return activity;
    }

    /** The menu bar's Challenges button; waits for my challenges to arrive. */
    static void openChallenges(final PPMainActivity main) throws Exception {
        main.onClickMenuBarChallenge(main.findViewById(R.id.menubar_challenge));
        // Ready means the list and the create row both exist, the create row is visible and the
        // loading view is not.
        Device.waitFor("the challenges list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View list = main.findViewById(R.id.recycler_view);
                return list != null && main.findViewById(R.id.create_challenge_container) != null
                        && main.findViewById(R.id.create_challenge_container).getVisibility() == View.VISIBLE
                        && main.findViewById(R.id.loading).getVisibility() != View.VISIBLE;
            }
        });
        Device.settle(300);
    }

    static void waitForText(final Activity activity, final String text) throws Exception {
        Device.waitFor("\"" + text + "\" on " + activity.getClass().getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(activity.getWindow().getDecorView(), text) != null;
            }
        });
    }

    /** The shown TextView with exactly this text, or null. */
    static TextView find(View view, String text) {
        // Hidden views and everything under them are skipped; unlike AppStartTest.texts, on-screen
        // position is not checked, so views laid out beyond the window can still be found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and whole, so "Run" does not match "Run, Walk".
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth-first in child index order; the first hit wins.
                TextView t = find(((ViewGroup) view).getChildAt(i), text);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Taps the list row showing the text. */
    static void clickRow(final View root, final String text) throws Exception {
        Device.waitFor("a row showing " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return find(root, text) != null;
            }
        });
        View v = find(root, text);
        // Climbs from the text to the RecyclerView's direct child, which is the row itself, and
        // clicks that.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        v.performClick();
        Device.settle(200);
    }

    static List<String> dialogTexts() throws Exception {
        Device.settle(100);
        // Only the most recent dialog is looked at; settling first lets a dialog shown by the last
        // click appear.
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", d);
        return shown(d.getWindow().getDecorView());
    }

    static void dismissDialog() throws Exception {
        ShadowDialog.getLatestDialog().dismiss();
        Device.settle(100);
    }

    /** Presses a dialog's button, as a person taps OK / Cancel. */
    static void pressDialogButton(int which) throws Exception {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be either the support or the platform AlertDialog; which is a
        // DialogInterface BUTTON_ constant.
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        Device.settle(200);
    }

    static void pickDate(Activity screen, int row, DateTime day) throws Exception {
        screen.findViewById(row).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months run from 0 while Joda's run from 1 to 12, hence the minus one:
        // Joda month 3 becomes 2.
        picker.updateDate(day.getYear(), day.getMonthOfYear() - 1, day.getDayOfMonth());
        // Pressing the positive button hands the date to the dialog's listener, as tapping OK
        // does.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(100);
    }

    /** A call to the server's API as the token's user; returns the answer's JSON. */
    static JsonObject api(String method, String path, String token, String json) throws Exception {
        String text = Device.api(method, path, token, "application/json", json);
        // An empty body gives an empty JsonObject; parsing it instead would give JsonNull, which
        // getAsJsonObject rejects.
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    /** The challenge of that name among the user's challenges, as the server answers for it. */
    static JsonObject challenge(String token, String name) throws Exception {
        // The list answer groups the user's challenges by state under response.challenges.
        JsonObject groups = api("GET", "challenges", token, null).getAsJsonObject("response").getAsJsonObject("challenges");
        // The four groups are searched in this order and the first name match wins, so a duplicate
        // name resolves to the one in the earliest group.
        for (String group : new String[]{"Active", "Pending", "Unstarted", "Completed"}) {
            for (JsonElement c : groups.getAsJsonArray(group)) {
                if (name.equals(c.getAsJsonObject().get("name").getAsString())) {
                    // The list entry only supplies the id; the full challenge, with goal,
                    // openInvite and selectedTypes, comes from a second GET.
                    return api("GET", "challenge/" + c.getAsJsonObject().get("id").getAsString(), token, null).getAsJsonObject("response");
                }
            }
        }
        return null;
    }

    /** The participant's status name in the challenge answer, or null when not a participant. */
    static String status(JsonObject challenge, String athleteId) {
        JsonArray list = challenge.getAsJsonArray("participantList");
        for (JsonElement p : list) {
            // athleteID is compared as a string, and the status is an object whose name field is
            // returned.
            if (athleteId.equals(p.getAsJsonObject().get("athleteID").getAsString())) {
                return p.getAsJsonObject().getAsJsonObject("status").get("name").getAsString();
            }
        }
        return null;
    }
}
