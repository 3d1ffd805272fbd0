package com.melvato.movecoachlib;

import android.content.Intent;
import android.webkit.WebView;

import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Signing in from the launcher. No stored token shows the login page; the page's
 * loginFromWebview(token) stores the token and the fetched profile and opens the main screen; a
 * refused sign-in stays on the login page; a stored token skips the page on the next launch.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    @Test
    public void signInStoresProfileAndKeepsTokenForNextLaunch() throws Exception {
        Device.freshProcess();
        ActivityController<LoginWebActivity> login = Robolectric.buildActivity(LoginWebActivity.class).setup();
        assertLoginPage(login.get());

        // The page refuses a wrong password; a token the server doesn't know is refused by the
        // profile fetch, and the app stays on the login page without keeping it.
        assertNull(Device.loginPage("alice@example.com", "wrong"));
        login.get().loginFromWebview("not-a-token");
        Device.settle(1500);
        assertNull(shadowOf(login.get()).getNextStartedActivity());
        assertFalse(login.get().isFinishing());
        assertEquals("", App.getAPIToken());
        assertLoginPage(login.get());

        String token = Device.loginPage("alice@example.com", "alice123");
        login.get().loginFromWebview(" " + token + " ");
        Intent main = Device.nextStarted(login.get());
        assertEquals(PPMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(login.get().isFinishing());
        assertEquals(token, App.getAPIToken());
        UserProfile user = SharedPrefs.getUser();
        assertEquals("1", user.userId);
        assertEquals("alice@example.com", user.email);
        login.pause().stop().destroy();

        // Next launch, as a new process: the stored token opens the main screen at once.
        Device.freshProcess();
        ActivityController<LoginWebActivity> again = Robolectric.buildActivity(LoginWebActivity.class).setup();
        assertEquals(PPMainActivity.class.getName(), shadowOf(again.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.get().isFinishing());
        again.pause().stop().destroy();
    }

    @Test
    public void signInPausedWhileTheProfileLoadsStillOpensTheMainScreen() throws Exception {
        Device.freshProcess();
        ActivityController<LoginWebActivity> login = Robolectric.buildActivity(LoginWebActivity.class).setup();
        login.get().loginFromWebview(Device.loginPage("bob@example.com", "bob123"));
        login.pause();
        login.resume();
        assertEquals(PPMainActivity.class.getName(), Device.nextStarted(login.get()).getComponent().getClassName());
        assertEquals("bob@example.com", SharedPrefs.getUser().email);
        login.pause().stop().destroy();
    }

    private static void assertLoginPage(LoginWebActivity activity) throws Exception {
        Device.settle(200);
        WebView web = (WebView) activity.findViewById(R.id.webview);
        ShadowWebView page = shadowOf(web);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().startsWith(RuncoachAPI.LOGIN_URL + "&"));
        assertSame(activity, page.getJavascriptInterface("App"));
    }
}
