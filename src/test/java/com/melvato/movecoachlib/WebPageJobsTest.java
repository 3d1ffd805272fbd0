/*
 * Exercises the app's in-app web page screen by playing the browser's side itself. Each test signs
 * in, reaches a page through clickSettingsRow, and builds the web activity from the intent that
 * row starts. It then reads ShadowWebView's loaded URLs and history and calls the object
 * registered as the App JavaScript interface directly. Form posts the page would make are sent
 * with Device.http. The checks cover the title, saving and closing, where downloads go, how Back
 * behaves, and where links open.
 */
package com.melvato.movecoachlib;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.SubSettingsActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Web page screens (PPWebViewActivity): reached from the settings rows, with the browser's part
 * (the page's form and its calls into the JS bridge "App") done by the test.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageJobsTest {

    @Test
    public void accountSettingsPageShowsTitleSavesThroughThePageAndCloses() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        // The top-level settings row opens a SubSettingsActivity, and its account row leads to the
        // web page.
        Intent sub = clickSettingsRow(main, R.id.top_level_settings);
        SubSettingsActivity subSettings = Robolectric.buildActivity(SubSettingsActivity.class, sub).setup().get();
        subSettings.findViewById(R.id.account_settings).performClick();
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, Device.nextStarted(subSettings)).setup().get();

        assertEquals(page.getString(R.string.settings_account_settings),
                ((TextView) page.findViewById(R.id.toolbar_title)).getText().toString());
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        String url = web.getLastLoadedUrl();
        // Only the prefix is fixed, because an rnd parameter follows whose value the test does not
        // check.
        assertTrue(url, url.startsWith(String.format(RuncoachAPI.ACCOUNT_SETTINGS_URL, "4") + "&rnd="));

        assertTrue(shadowOf(page).clickMenuItem(R.id.action_save));
        // The save menu item does not post anything itself; it loads a javascript: URL that calls
        // the page's own save function.
        assertEquals("javascript:saveWebView();", web.getLastLoadedUrl());
        // The page's saveWebView() submits its form; the answer hands back to the app.
        String answer = Device.http("POST", path(url), "emailNotifications=0");
        // The server's answer holds the closeWebView call, which the test then makes on the bridge
        // as the page would.
        assertTrue(answer, answer.contains("app('closeWebView')"));
        ((PPWebViewActivity.WebViewFragment) web.getJavascriptInterface("App")).closeWebView();

        // Closing through the bridge must finish the activity.
        assertTrue(page.isFinishing());
    }

    @Test
    public void pageDownloadsUnderTheBaseUrlAndBackFollowsHistoryUnlessToldNot() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        Intent syncDevice = clickSettingsRow(main, R.id.sync_device);
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, syncDevice).setup().get();
        ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.webview));
        PPWebViewActivity.WebViewFragment bridge = (PPWebViewActivity.WebViewFragment) web.getJavascriptInterface("App");

        bridge.downloadFile("images/users/4.png", "dave.png");
        // A file name containing .. must not produce a request, so the count stays at one.
        bridge.downloadFile("images/users/4.png", "../dave.png");
        ShadowDownloadManager downloads = shadowOf((DownloadManager) page.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = null;
        // Request ids are scanned from 0 up to the first recorded one; the count asserted above
        // guarantees one exists.
        for (long id = 0; request == null; id++) {
            request = downloads.getRequest(id) == null ? null : shadowOf(downloads.getRequest(id));
        }
        // The relative path passed to downloadFile is resolved against the base URL.
        assertEquals(Device.baseUrl() + "images/users/4.png", request.getUri().toString());
        assertTrue(request.getDestination().getPath().endsWith("/Download/dave.png"));

        // The sync-device page is opened with its history ignored: Back closes it at once.
        web.pushEntryToHistory(web.getLastLoadedUrl());
        // Two history entries would let Back go back if history were honoured, so a go-back count
        // of zero shows it is ignored.
        web.pushEntryToHistory(Device.baseUrl() + "fitbitLogin.php");
        page.onBackPressed();
        assertEquals(0, web.getGoBackInvocations());
        assertTrue(page.isFinishing());

        // Other pages go back through their history first.
        String account = String.format(RuncoachAPI.ACCOUNT_SETTINGS_URL, "4");
        PPWebViewActivity.startActivity(main, account, "Account", true, false);
        PPWebViewActivity other = Robolectric.buildActivity(PPWebViewActivity.class, Device.nextStarted(main)).setup().get();
        ShadowWebView otherWeb = shadowOf((WebView) other.findViewById(R.id.webview));
        // With two entries, the first Back goes back once and the page stays open.
        otherWeb.pushEntryToHistory(account);
        otherWeb.pushEntryToHistory(account + "&save=1");
        other.onBackPressed();
        assertEquals(1, otherWeb.getGoBackInvocations());
        assertFalse(other.isFinishing());
        // The second Back finishes the page.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void linkToAnotherSiteOpensInTheBrowserAndOwnPagesStay() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        PPWebViewActivity page = Robolectric.buildActivity(PPWebViewActivity.class, clickSettingsRow(main, R.id.sync_device)).setup().get();
        WebView view = (WebView) page.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(view);

        String own = Device.baseUrl() + "mobileWeb.php?page=fullSchedule&uid=4";
        // A page under the base URL is intercepted and loaded by the app's web view itself, so it
        // becomes the last loaded URL.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, own));
        assertEquals(own, web.getLastLoadedUrl());

        String outside = "https://elsewhere.example.org/page";
        // An outside URL is also intercepted, but it is not loaded; the last loaded URL stays the
        // own page.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(view, outside));
        assertEquals(own, web.getLastLoadedUrl());
        Intent browser = Device.nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Instead, an ACTION_VIEW intent carries the outside URL to another app.
        assertEquals(outside, browser.getDataString());
    }

    /** Opens Profile, its Settings tab, and clicks a row there; returns what it starts. */
    static Intent clickSettingsRow(final PPMainActivity main, final int row) throws Exception {
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        // The tabs switch asynchronously, so the helper polls until the requested row is actually
        // on screen before clicking it.
        Device.waitFor("the settings tab", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View v = main.findViewById(row);
                return v != null && v.isShown();
            }
        });
        // Any activity started earlier is discarded, so the next started intent read below is the
        // one from this row's click.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(row).performClick();
        return Device.nextStarted(main);
    }

    static String path(String url) {
        // Assumes the URL starts with the base URL; the rest is the path Device.http expects.
        return url.substring(Device.baseUrl().length());
    }
}
