/*
 * Each test first puts state on the server: it posts workouts through the web log page, adds or
 * moves a goal race, or relies on seeded messages. It then signs in so the main screen's sync
 * shows the matching dialog, and checks both the dialog's effect in the app and the server's
 * messages endpoint. message() reads one kind of message from that endpoint. waitForServer repeats
 * that read until the kind's showmessage flag has the expected value. waitForDialog waits for
 * Robolectric's latest dialog to be a showing instance of the wanted class. Setup calls must come
 * before signIn, because the dialogs come from what the server holds at sync time.
 */
package com.melvato.movecoachlib;

import android.app.Dialog;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.dialogs.FitnessLevelDialog;
import com.melvato.movecoachlib.ui.dialogs.GenericMessageDialog;
import com.melvato.movecoachlib.ui.dialogs.GoalDialog;
import com.melvato.movecoachlib.ui.dialogs.MilestoneDialog;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Message dialogs shown after the main screen's sync, each acknowledged on the server. The
 * messages come from what the server keeps: workouts logged on the log page, a goal race date that
 * has passed, the seeded coach message and recalculation.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogJobsTest {
    /**
     * The server answers with one object per message kind under "response", each carrying a
     * showmessage flag and a details object.
     */
    private static final String MESSAGES = "movecoachapi/v3/user/messages";

    @Test
    public void fitnessLevelDeclineReachesServerAndAcceptOpensRecalculation() throws Exception {
        // loginPage returns the API token that the later api and message calls use.
        String carol = Device.loginPage("carol@example.com", "carol123");
        // A fast run raises the fitness level.
        logWorkout("3", "41", "3.1", "0:18:00");
        // Signing in after the workout is what lets the sync find the raised fitness level.
        PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        // waitForDialog returns once the latest dialog is a showing FitnessLevelDialog, so the
        // cast matches the dialog that was waited for.
        FitnessLevelDialog dialog = (FitnessLevelDialog) waitForDialog(FitnessLevelDialog.class);
        // The distance carries a " km" suffix, the unit this user counts in.
        assertTrue(((TextView) dialog.findViewById(R.id.distance_value)).getText().toString().endsWith(" km"));
        dialog.findViewById(R.id.decline_text_button).performClick();
        assertFalse(dialog.isShowing());
        // Declining must clear the fitness message's showmessage flag on the server, not only hide
        // the dialog.
        waitForServer("the declined fitness level", carol, "fitness", false);

        // A second fast workout raises a new fitness message. Its vo2_id is read before sign-in so
        // that the recalculation URL can be predicted.
        logWorkout("3", "41", "3.1", "0:18:00");
        String vo2Id = message(carol, "fitness").getAsJsonObject("details").get("vo2_id").getAsString();
        main = Device.signIn("carol@example.com", "carol123");
        dialog = (FitnessLevelDialog) waitForDialog(FitnessLevelDialog.class);
        dialog.findViewById(R.id.yes_button).performClick();
        // Accepting starts another activity. Its intent is built into a real PPWebViewActivity so
        // the test can read its title and loaded URL.
        Intent recalc = Device.nextStarted(main);
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, recalc).setup().get();
        assertEquals(main.getString(R.string.recalculate_schedule),
                ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // The URL must start with RECALCULATE_SCHEDULE_URL_NEW filled with uid "3" (the same uid
        // logWorkout posts for) and the vo2_id. startsWith allows further query text after it.
        assertTrue(url, url.startsWith(String.format(RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW, "3", vo2Id)));
    }

    @Test
    public void missedGoalDialogAcknowledgesAndOpensGoals() throws Exception {
        String carol = Device.loginPage("carol@example.com", "carol123");
        // A goal race 20 days ahead becomes the profile's goalRaceId, which the edit below needs.
        Device.http("POST", "mobileWeb.php?page=addGoal&uid=3", "name=Bay+10K&distance=6.2&date=" + LocalDate.now().plusDays(20));
        String goalId = api("GET", "movecoachapi/v3/user/profile", carol).getAsJsonObject("response").get("goalRaceId").getAsString();
        // The race day passes without a result.
        Device.http("POST", "mobileWeb.php?page=editRace&uid=3&raceId=" + goalId,
                "name=Bay+10K&distance=6.2&date=" + LocalDate.now().minusDays(1));
        // The race has been moved to yesterday with no result, so this sign-in should raise the
        // missed-goal dialog.
        PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        GoalDialog dialog = (GoalDialog) waitForDialog(GoalDialog.class);
        assertEquals("TIME'S UP!", ((TextView) dialog.findViewById(R.id.title)).getText().toString());

        dialog.findViewById(R.id.new_goal_button).performClick();
        // The new-goal button must switch the main screen to section index 2 and select tab 1.
        // mActiveSection is read by reflection.
        assertEquals(2, (int) ReflectionHelpers.getField(main, "mActiveSection"));
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        waitForServer("the acknowledged goal", carol, "goal", false);
    }

    @Test
    public void milestoneDialogIsAcknowledged() throws Exception {
        String carol = Device.loginPage("carol@example.com", "carol123");
        // Pulls the number out of the distanceToNext field in the full-stats JSON. For example,
        // "4.5 miles" yields 4.5, and the walk below then logs 4.7 miles, 0.2 past the next
        // milestone.
        Matcher next = Pattern.compile("\"distanceToNext\":\"([0-9.]+) miles\"")
                .matcher(api("GET", "movecoachapi/v3/user/fullstats/points/1", carol).toString());
        // find() must succeed before group(1) can be read.
        assertTrue(next.find());
        // A walk long enough to reach the next milestone.
        logWorkout("3", "45", String.valueOf(Double.parseDouble(next.group(1)) + 0.2), "3:00:00");
        Device.signIn("carol@example.com", "carol123");
        MilestoneDialog dialog = (MilestoneDialog) waitForDialog(MilestoneDialog.class);
        // carol counts in kilometres
        assertTrue(((TextView) dialog.findViewById(R.id.subtitle)).getText().toString().matches("You moved \\d+ kilometers"));

        dialog.findViewById(R.id.acknowledge_button).performClick();
        assertFalse(dialog.isShowing());
        // Acknowledging must clear the milestone's showmessage flag on the server.
        waitForServer("the acknowledged milestone", carol, "milestone", false);
    }

    @Test
    public void recalculationMessageOpensItsPage() throws Exception {
        String bob = Device.loginPage("bob@example.com", "bob123");
        JsonObject recalc = message(bob, "recalc");
        assertTrue("bob's seeded recalculation is pending", recalc.get("showmessage").getAsBoolean());
        String vo2Id = recalc.getAsJsonObject("details").get("vo2_id").getAsString();

        PPMainActivity main = Device.signIn("bob@example.com", "bob123");
        // Bob's trial has ended, so the main screen also hands over to the subscription screen.
        Intent page = Device.nextStarted(main);
        // Skips other started activities, such as the subscription screen, until the recalculation
        // page's intent appears.
        while (!PPWebViewActivity.class.getName().equals(page.getComponent().getClassName())) {
            page = Device.nextStarted(main);
        }
        PPWebViewActivity web = Robolectric.buildActivity(PPWebViewActivity.class, page).setup().get();
        String url = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl();
        // This user's recalculation URL is filled with uid "2" and the seeded vo2_id.
        assertTrue(url, url.startsWith(String.format(RuncoachAPI.RECALCULATE_SCHEDULE_URL_NEW, "2", vo2Id)));
    }

    @Test
    public void coachMessageIsShownAndAcknowledged() throws Exception {
        String ivy = Device.loginPage("ivy@example.com", "ivy123");
        JsonObject coach = message(ivy, "message");
        assertTrue("ivy's seeded coach message is unread", coach.get("showmessage").getAsBoolean());
        String text = coach.getAsJsonObject("details").get("message").getAsString();

        Device.signIn("ivy@example.com", "ivy123");
        GenericMessageDialog dialog = (GenericMessageDialog) waitForDialog(GenericMessageDialog.class);
        assertEquals(text, ((TextView) dialog.findViewById(R.id.generic_message_dialog_content)).getText().toString());
        // The server is expected to mark the coach message acknowledged while the dialog is still
        // open, before its close button is tapped.
        waitForServer("the acknowledged coach message", ivy, "message", false);
        dialog.findViewById(R.id.generic_message_dialog_close_button).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The browser's part of the app's log page: adds a workout dated a week ago. */
    private static void logWorkout(String uid, String woid, String miles, String time) throws Exception {
        // Posts a workout dated seven days before today; LocalDate prints as ISO yyyy-MM-dd.
        // Success is recognised by the app('closeWebView') call in the returned page, and that
        // page text is the assertion message if the call is missing.
        String answer = Device.http("POST", "mobileWeb.php?page=addEditWorkout&status=add&uid=" + uid,
                "logDate=" + LocalDate.now().minusDays(7) + "&woid=" + woid + "&miles=" + miles + "&time=" + time);
        assertTrue(answer, answer.contains("app('closeWebView')"));
    }

    /**
     * Waits for the wanted dialog class, then returns whichever dialog is latest at that moment.
     */
    private static Dialog waitForDialog(final Class<? extends Dialog> type) throws Exception {
        Device.waitFor("a " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog d = ShadowDialog.getLatestDialog();
                // isInstance is false for null, so having no dialog yet means waiting on.
                return type.isInstance(d) && d.isShowing();
            }
        });
        return ShadowDialog.getLatestDialog();
    }

    /**
     * The condition holds only once showmessage equals the expected flag; every caller here passes
     * false.
     */
    private static void waitForServer(String what, final String token, final String kind, final boolean shown) throws Exception {
        Device.waitFor(what, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return message(token, kind).get("showmessage").getAsBoolean() == shown;
            }
        });
    }

    private static JsonObject message(String token, String kind) throws Exception {
        // Returns null if the kind is absent from the response; the callers then fail with
        // NullPointerException on .get.
        return api("GET", MESSAGES, token).getAsJsonObject("response").getAsJsonObject(kind);
    }

    /** A call to the server's API as the signed-in app makes it. */
    private static JsonObject api(String method, String path, String token) throws Exception {
        // Passes null for Device.api's last two arguments and parses the body as a single JSON
        // object.
        return new JsonParser().parse(Device.api(method, path, token, null, null)).getAsJsonObject();
    }
}
