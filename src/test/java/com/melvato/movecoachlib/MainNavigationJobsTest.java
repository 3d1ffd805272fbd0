/*
 * Signs in and drives PPMainActivity through its five menu-bar sections, checking after each step
 * the tab titles, the ViewPager page and the centre button's text. It also checks the unread badge
 * against a count built from the server's two notification lists, and the offline indicator
 * against connectivity changes made through Robolectric's shadow ConnectivityManager. The tabs and
 * selectedTab helpers read the TabLayout and ViewPager again on each call, because each section
 * shows its own set of tabs. The final Back press is expected to close the screen only because the
 * screen has already been returned to Home.
 */
package com.melvato.movecoachlib;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's five sections with their tabs, the centre button (GO on Home, Home
 * elsewhere), Back to Home, the unread badge and the offline indicator.
 */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationJobsTest {

    @Test
    public void sectionsTabsCentreButtonBackBadgeAndOffline() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        String token = App.getAPIToken();

        // The badge counts pending requests and unread notifications as the server has them.
        final int unread = unread(token);
        final TextView badge = (TextView) main.findViewById(R.id.notification_badge);
        Device.waitFor("the badge to show " + unread, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return badge.getVisibility() == View.VISIBLE && String.valueOf(unread).equals(badge.getText().toString());
            }
        });

        // Home: three tabs on Today, GO in the centre.
        assertTrue(tabs(main).get(0).startsWith("FREE "));
        // Only the first Home tab title has just its "FREE " prefix checked. subList(1, 3)
        // compares the other two titles in full, and it also fails if fewer than three tabs exist.
        assertEquals(Arrays.asList(main.getString(R.string.tab_today), main.getString(R.string.tab_log)), tabs(main).subList(1, 3));
        // Home opens on page index 1, the Today tab, not on the first tab.
        assertEquals(1, selectedTab(main));
        Button centre = (Button) main.findViewById(R.id.menubar_go);
        assertEquals(main.getString(R.string.go), centre.getText().toString());

        // The menu-bar view itself is passed in, as a click handler would receive it.
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        assertEquals(Arrays.asList(main.getString(R.string.tab_profile), main.getString(R.string.tab_settings)), tabs(main));
        // Outside Home the centre button shows the fa_home string instead of GO.
        assertEquals(main.getString(R.string.fa_home), centre.getText().toString());
        assertTrue(main.findViewById(R.id.menubar_profile).isSelected());
        // Back from a section other than Home returns to Home, with GO and the three Home tabs.
        main.onBackPressed();
        assertEquals(main.getString(R.string.go), centre.getText().toString());
        assertEquals(3, tabs(main).size());

        main.onClickMenuBarTrainingCalendar(main.findViewById(R.id.menubar_training_calendar));
        assertEquals(Arrays.asList(main.getString(R.string.tab_training), main.getString(R.string.tab_goals)), tabs(main));
        main.onClickMenuBarChallenge(main.findViewById(R.id.menubar_challenge));
        assertEquals(Arrays.asList(main.getString(R.string.tab_challenges)), tabs(main));
        // The Notifications handler receives the tab_notifications view, and that view is expected
        // to become selected.
        main.onClickMenuBarNotifications(main.findViewById(R.id.tab_notifications));
        assertEquals(Arrays.asList(main.getString(R.string.tab_notifications), main.getString(R.string.tab_requests)), tabs(main));
        assertTrue(main.findViewById(R.id.tab_notifications).isSelected());
        // Uses the same actionable-requests query that unread() uses for its base count. It
        // predicts the opening page: index 1 (Requests) when at least one request exists,
        // otherwise 0.
        int requests = new JSONObject(Device.api("GET", "notifications/user/?includeActionable=2&includeChallenges=1", token, null, null))
                .getJSONObject("response").getJSONArray("messages").length();
        assertEquals("opens on Requests when there are some", requests > 0 ? 1 : 0, selectedTab(main));
        // Tapping the centre button outside Home goes back to Home. That brings back GO, the Today
        // page, and the unselected Notifications view.
        centre.performClick();
        assertEquals(main.getString(R.string.go), centre.getText().toString());
        assertEquals(1, selectedTab(main));
        assertFalse(main.findViewById(R.id.tab_notifications).isSelected());

        // Offline indicator follows connectivity.
        final View offline = main.findViewById(R.id.offline_indicator_wrapper);
        // Before any connectivity change the screen counts as online, so the indicator starts out
        // GONE.
        assertEquals(View.GONE, offline.getVisibility());
        setConnected(false);
        Device.waitFor("the offline indicator", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offline.getVisibility() == View.VISIBLE;
            }
        });
        // Connectivity is switched back on, and the indicator must hide again.
        setConnected(true);
        Device.waitFor("the offline indicator to go", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return offline.getVisibility() == View.GONE;
            }
        });

        // Back on Home closes the main screen.
        main.onBackPressed();
        // On Home, Back finishes the activity instead of switching sections.
        assertTrue(main.isFinishing());
    }

    /**
     * Returns the current tab titles in order. String.valueOf turns a null title into "null"
     * instead of throwing.
     */
    private static List<String> tabs(PPMainActivity main) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    /**
     * The ViewPager's current page index stands in for the selected tab.
     */
    private static int selectedTab(PPMainActivity main) {
        return ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem();
    }

    /**
     * Replaces the active network that the shadow ConnectivityManager reports with a Wi-Fi
     * NetworkInfo in the requested state. It then broadcasts CONNECTIVITY_ACTION so receivers
     * registered for that action learn of the change; without the broadcast, only code that
     * re-reads the manager would see it. The method is package-private and static so other tests
     * in the package can use it.
     */
    static void setConnected(boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The arguments are the detailed state, network type TYPE_WIFI, subtype 0, isAvailable
        // true, and a coarse state that matches the detailed one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Pending requests plus unviewed, undeleted notifications of the kinds the app counts. */
    private static int unread(String token) throws Exception {
        // Only these notification types add to the badge count; an unviewed notification of any
        // other type is ignored.
        List<String> counted = Arrays.asList("challengeCompletion", "challengeEnded", "milestone", "hi5", "milestoneHi5", "followApproved");
        // The base count is every actionable message returned, whatever its viewed flag.
        int n = new JSONObject(Device.api("GET", "notifications/user/?includeActionable=2&includeChallenges=1", token, null, null))
                .getJSONObject("response").getJSONArray("messages").length();
        JSONArray notes = new JSONObject(Device.api("GET", "notifications/user/?includeChallenges=1", token, null, null))
                .getJSONObject("response").getJSONArray("messages");
        for (int i = 0; i < notes.length(); i++) {
            JSONObject o = notes.getJSONObject(i);
            // A message adds one only if it is unviewed, not deleted, and of a counted type. For
            // example, an unviewed hi5 counts, while a viewed hi5 or an unviewed type outside the
            // list does not. getInt throws JSONException if a field is absent.
            if (o.getInt("viewed") == 0 && o.getInt("isDeleted") == 0 && counted.contains(o.getString("type"))) {
                n++;
            }
        }
        return n;
    }
}
