/*
 * Walks the Settings tab for a signed-in trial account in Robolectric, tapping each row and
 * checking the intent it starts or the dialog it shows. openSettings signs in, opens the profile
 * section, selects its second tab and waits until the settings page has loaded with the expected
 * subscription button. The rows are then tried in order: coach e-mail, device sync, subscription,
 * invite, the four links, and log out. Log out has to come last, because it finishes the activity
 * and clears the stored user and API token.
 */
package com.melvato.movecoachlib;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.dialogs.InviteUserDialog;
import com.melvato.movecoachlib.ui.iap.TrialFinishedActivity;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Settings tab of the Profile section.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsJobsTest {

    /**
     * Alice (on a trial): coach e-mail, sync-device page, Buy, invite a colleague, the four links,
     * log out.
     */
    @Test
    public void settingsRowsInviteAndLogOut() throws Exception {
        // Registers a mail compose activity that handles ACTION_SENDTO with the mailto scheme, so
        // that the coach e-mail intent resolves to an activity in the shadow package manager.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        sendTo.addDataScheme("mailto");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mail, sendTo);

        final PPMainActivity main = openSettings("alice@example.com", "alice123", "Buy");
        final View screen = main.getWindow().getDecorView();

        main.findViewById(R.id.coach_container).performClick();
        // Each tap's started intent is read back rather than run, so every later row is still
        // tapped on the same main activity.
        Intent email = Device.nextStarted(main);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"support@movecoach.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        main.findViewById(R.id.sync_device).performClick();
        Intent sync = Device.nextStarted(main);
        assertEquals(PPWebViewActivity.class.getName(), sync.getComponent().getClassName());
        assertEquals(Device.baseUrl() + "mobileWeb.php?page=syncDevice&uid=1", sync.getStringExtra("EXTRA_URL"));
        assertEquals("Sync Device", sync.getStringExtra("EXTRA_TITLE"));

        main.findViewById(R.id.subscriptions_manage).performClick();
        // On a trial account the subscription button reads Buy, and it leads to the trial-finished
        // screen.
        assertEquals(TrialFinishedActivity.class.getName(), Device.nextStarted(main).getComponent().getClassName());

        // Invite a colleague: a malformed address, one outside the company's domains, then one inside.
        main.findViewById(R.id.invite).performClick();
        final AlertDialog[] shownInvite = new AlertDialog[1];
        Device.waitFor("the invite dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A message of the sign-in's sync may show its own dialog over it.
                for (Dialog d : ShadowDialog.getShownDialogs()) {
                    // Every shown dialog is scanned, and the last showing invite dialog is kept,
                    // so another dialog shown on top cannot hide it from the wait.
                    if (d instanceof InviteUserDialog && d.isShowing()) {
                        shownInvite[0] = (AlertDialog) d;
                    }
                }
                return shownInvite[0] != null;
            }
        });
        AlertDialog invite = shownInvite[0];
        // The three answers come in order: an address without @ gets the format message, a domain
        // outside the two allowed ones gets the domain message, and an allowed domain gets the
        // confirmation.
        assertEquals("Please enter a valid e-mail address.", invite(invite, "pat.example.org"));
        assertEquals("Please use an e-mail address at example.com or example.org.", invite(invite, "pat@elsewhere.com"));
        assertEquals("An invitation was sent to pat@example.org.", invite(invite, "pat@example.org"));
        invite.findViewById(R.id.cancel).performClick();

        // Holds pairs of a view ID name and the URL expected from that view. The loop steps by two
        // and looks each ID up by name through getIdentifier.
        String[] links = {"blog", Device.baseUrl() + "blog/", "workout_videos", "https://www.youtube.com/channel/CHANNEL_ID",
                "privacy_policy", "https://movecoach.com/privacy", "terms_and_conditions", "https://movecoach.com/toc"};
        for (int i = 0; i < links.length; i += 2) {
            main.findViewById(main.getResources().getIdentifier(links[i], "id", main.getPackageName())).performClick();
            Intent view = Device.nextStarted(main);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i + 1], view.getDataString());
        }

        // Log out: the push token the app registered is taken off the server.
        final String pushToken = FirebaseInstanceId.getInstance().getToken();
        // Logging out before the token is registered would leave the logout nothing to remove, so
        // the test waits for registration first.
        Device.waitFor("the push token registered", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return pushToken.equals(SharedPrefs.getLastUsedFirebaseToken());
            }
        });
        main.findViewById(R.id.logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to log out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        // Confirming must start the login screen and finish the main one. After that the stored
        // user is null and the API token is empty.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginWebActivity.class.getName(), Device.nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(SharedPrefs.getUser());
        assertEquals("", App.getAPIToken());
        // The deregistration is not awaited, so a fixed pause lets it reach the server.
        // "removed":0 then shows that the app had already taken the token off.
        Device.settle(1500);
        assertTrue(Device.http("DELETE", "push?deviceToken=" + pushToken, null).contains("\"removed\":0"));
    }

    private static PPMainActivity openSettings(String email, String password, final String subscriptionButton) throws Exception {
        final PPMainActivity main = Device.signIn(email, password);
        // After the profile section opens, the next line selects tab index 1, the second tab,
        // which is the settings page.
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.waitFor("the settings page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View button = main.findViewById(R.id.subscriptions_manage);
                // The page counts as ready only when the settings view and the subscription button
                // are shown, the button has the expected text, and the coach contact row has
                // loaded.
                return main.findViewById(R.id.settings).isShown() && button.isShown()
                        && ((TextView) button).getText().toString().equals(subscriptionButton)
                        && Device.shown(main.getWindow().getDecorView()).contains("Contact Coach Rivera");
            }
        });
        return main;
    }

    /** Types the address into the invite dialog, taps Invite and returns the dialog's answer. */
    private static String invite(AlertDialog dialog, String address) throws Exception {
        final TextView answer = (TextView) dialog.findViewById(R.id.bad_email_text);
        // Clearing the answer first lets the wait tell the new answer from the previous address's
        // answer, which would otherwise satisfy it at once.
        answer.setText("");
        ((EditText) dialog.findViewById(R.id.email_edit_text)).setText(address);
        dialog.findViewById(R.id.email_button).performClick();
        Device.waitFor("the invite dialog's answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.isShown() && answer.getText().length() > 0;
            }
        });
        return answer.getText().toString();
    }
}
