/*
 * Tests that app links reach the right screen. openLink wraps a path in a VIEW intent on the
 * app-link host, runs AppLinkActivity on it and returns the intent it starts. deliver hands that
 * intent to an already running PPMainActivity through onNewIntent. The tests then read the private
 * mActiveSection field and the selected tab to see where the link landed. Every test but the
 * signed-out check signs in first, and the Fitbit test follows a full browser round trip back into
 * main.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TabLayout;
import android.webkit.WebView;

import com.melvato.movecoachlib.ui.AppLinkActivity;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * App links and the Fitbit return: the link opens AppLinkActivity, which hands it to the running
 * main screen (singleTask, so it arrives through onNewIntent).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLinkJobsTest {

    /**
     * The table runs against one main instance, so each link arrives on top of whatever section
     * the previous row left open, as it would in a running app.
     */
    @Test
    public void eachAppLinkOpensItsSectionAndTab() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        // path, section (0 home, 1 profile, 2 calendar, 3 challenges, 4 notifications), tab (-1: any)
        Object[][] links = {
                {R.string.path_account_settings, 1, 1}, {R.string.path_settings, 1, 1}, {R.string.path_blog, 1, 1},
                {R.string.path_calendar, 2, 0}, {R.string.path_goal_edit, 2, 1}, {R.string.path_goals, 2, 1},
                {R.string.path_leaderboard, 3, 0}, {R.string.path_notification, 4, -1}, {R.string.path_profile, 1, 0},
                {R.string.path_request, 4, 1}, {R.string.path_sync_service, 1, 1}, {R.string.path_schedule_history, 1, 1},
                {R.string.path_log_workout, 0, 2}, {R.string.path_today, 0, 1}};
        for (Object[] link : links) {
            // The resource id is resolved to its path text, and that text is also the assertion
            // message, so a failure names the link.
            String path = main.getString((Integer) link[0]);
            Intent started = openLink(main, path);
            assertEquals(path, PPMainActivity.class.getName(), started.getComponent().getClassName());
            deliver(main, started);
            Device.settle(100);
            // The table's boxed Integer is compared with the reflected field, which also comes
            // back boxed, so assertEquals(Object, Object) compares values.
            assertEquals(path, link[1], ReflectionHelpers.getField(main, "mActiveSection"));
            // A tab of -1 marks a section with no fixed tab, so only the section is checked for
            // it.
            if ((Integer) link[2] >= 0) {
                assertEquals(path, link[2], ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
            }
        }
    }

    @Test
    public void loginLinksOpenTheLoginScreen() throws Exception {
        // Signed out, every link leads to the login screen.
        Device.freshProcess();
        // No activity exists yet, so the application context resolves the host and path; even a
        // deep link to goals must be routed to login.
        Intent signedOut = openLink(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication().getString(R.string.path_goals));
        assertEquals(LoginWebActivity.class.getName(), signedOut.getComponent().getClassName());

        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        // A web-login link goes to login even when signed in, and its query must survive the
        // routing: the started intent's data still carries rwCustomToken=abc.
        Intent login = openLink(main, main.getString(R.string.path_web_log) + "?rwCustomToken=abc");
        assertEquals(LoginWebActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("abc", login.getData().getQueryParameter("rwCustomToken"));
    }

    @Test
    public void fitbitSignInReturnsToTheSyncDevicePage() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        main.navigateToSettingsSyncDevice();
        // The page's JavaScript bridge is registered under the name App; calling launchFitbitAuth
        // on it does what the page's script would do.
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, Device.nextStarted(main)).setup().get();
        ((PPWebViewActivity.WebViewFragment) shadowOf((WebView) page.findViewById(R.id.webview)).getJavascriptInterface("App"))
                .launchFitbitAuth();
        Intent browser = Device.nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());

        // The browser signs in at Fitbit and is sent back to the app's scheme.
        HttpURLConnection fitbit = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        // Redirects are not followed, so the Location header (the app-scheme URL the sign-in sends
        // the browser back to) is read rather than fetched.
        fitbit.setInstanceFollowRedirects(false);
        String back = fitbit.getHeaderField("Location");
        // The receiver is built on that return URL; it must start main and finish itself.
        Activity receiver = Robolectric.buildActivity(FitbitAuthReceiver.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(back))).setup().get();
        Intent toMain = Device.nextStarted(receiver);
        assertTrue(receiver.isFinishing());
        assertEquals(PPMainActivity.class.getName(), toMain.getComponent().getClassName());

        // onClickGo runs before the return intent is delivered, so the section, tab and page start
        // checked below must follow from handling toMain.
        main.onClickGo(null);
        deliver(main, toMain);
        assertEquals(1, (int) ReflectionHelpers.getField(main, "mActiveSection"));
        assertEquals(1, ((TabLayout) main.findViewById(R.id.tabs)).getSelectedTabPosition());
        // Handling the return must also reopen the sync-device page, seen as a new
        // PPWebViewActivity start from main.
        Intent syncPage = Device.nextStarted(main);
        assertEquals(PPWebViewActivity.class.getName(), syncPage.getComponent().getClassName());
    }

    /** The running main screen (singleTask) receives the intent. */
    private static void deliver(PPMainActivity main, Intent intent) {
        // Reflection is needed because onNewIntent is protected; ClassParameter names the Intent
        // parameter type so that the matching method is found.
        ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ReflectionHelpers.ClassParameter.from(Intent.class, intent));
    }

    /** The device hands the link to AppLinkActivity; returns what that starts. */
    private static Intent openLink(Context from, String path) throws Exception {
        // The path, with any query, is appended straight after the https host taken from
        // resources.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + from.getString(R.string.app_link_host) + path));
        AppLinkActivity router = Robolectric.buildActivity(AppLinkActivity.class, view).setup().get();
        Intent started = Device.nextStarted(router);
        // AppLinkActivity only routes, so it must finish after starting its target; the path is
        // the message so a failure names the link.
        assertTrue(path, router.isFinishing());
        return started;
    }
}
