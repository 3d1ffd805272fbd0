/*
 * Checks the push side of the app in Robolectric. deliver feeds messages straight into the
 * messaging service, and the posted notifications are read by ID from the shadow
 * NotificationManager. The tests read a type 2 message as notification 2 and a type 5 message as
 * notification 5, while the daily reminder is notification 321. reminderAlarm finds the reminder's
 * alarm among the scheduled alarms, and the tests fire it by sending its PendingIntent. Token
 * registration is checked against the server's DELETE answer and against the token kept in
 * SharedPrefs.
 */
package com.melvato.movecoachlib;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.melvato.movecoachlib.repository.PPFirebaseMessagingService;
import com.melvato.movecoachlib.repository.RegisterFirebaseToken;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push messages and the daily reminder: the notifications the app posts, where
 * tapping them leads, the push token on the server, and the reminder's alarm.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

    @Test
    public void aPushMessageShowsItsNotificationWhoseTapOpensTheRequestsAndTheTokenIsRegistered() throws Exception {
        PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        // The server knows the device's token: the deregistration sent at logout finds it.
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Each poll sends a DELETE, so the wait ends on the first poll that finds the token on the
        // server, and that same poll also takes it off. An answer of "removed":0 means the token
        // is not registered yet.
        Device.waitFor("the push token registered with the server", () ->
                Device.http("DELETE", "push?deviceToken=" + token, null).contains("\"removed\":1"));

        // Two messages of one type: the notification's tap leads to the later one's record.
        deliver("{\"type\":{\"ID\":2},\"record\":{\"ID\":\"5\"}}", "Erin wants to follow you.");
        // Sent after the first message with the same type, so it is expected to replace that
        // notification: notification 2 shows the second text, and its tap leads to record 4.
        deliver("{\"type\":{\"ID\":2},\"record\":{\"ID\":\"4\"}}", "Dave Diaz wants to follow you.");

        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getNotification(2);
        assertNotNull(shown);
        assertEquals("Dave Diaz wants to follow you.", String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // Firing the content intent plays the part of a tap. The activity it starts is captured on
        // the application's shadow rather than run.
        shown.contentIntent.send();
        Intent tap = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("4", PushNotification.getRecordIdFromIntent(tap));
        PPMainActivity opened = Robolectric.buildActivity(PPMainActivity.class, tap).setup().get();
        TabLayout tabs = (TabLayout) opened.findViewById(R.id.tabs);
        // The private field is read by reflection and expected to hold section 4, and the selected
        // tab must be the requests tab.
        assertEquals(4, (int) (Integer) ReflectionHelpers.getField(opened, "mActiveSection"));
        assertEquals(opened.getString(R.string.tab_requests), String.valueOf(tabs.getTabAt(tabs.getSelectedTabPosition()).getText()));
    }

    /** Two sync passes post the pending token before either answer is read: it stays the one in use. */
    @Test
    public void aTokenPostedTwiceStaysTheOneInUse() throws Exception {
        Device.signIn("alice@example.com", "alice123");
        final String token = FirebaseInstanceId.getInstance().getToken();
        // Waits for the sign-in's own registration to finish first, so that it cannot overlap the
        // two calls below.
        Device.waitFor("the sign-in's registration", () -> token.equals(SharedPrefs.getLastUsedFirebaseToken()));
        // Marks the token already in use as pending again, so each of the two calls below has
        // something to post.
        SharedPrefs.setUnregisteredFirebaseToken(token);
        final boolean[] answered = new boolean[2];
        for (int i = 0; i < 2; i++) {
            final int n = i;
            // Both calls are subscribed before either one answers. Each callback writes only its
            // own slot, so the wait needs both answers to be true.
            new RegisterFirebaseToken().registerToken().subscribe(ok -> answered[n] = ok);
        }
        Device.waitFor("both answers", () -> answered[0] && answered[1]);
        assertEquals(token, SharedPrefs.getLastUsedFirebaseToken());
    }

    @Test
    public void theDailyReminderIsArmedAndShowsHowManyNotificationsArePending() throws Exception {
        // Bob high-fives three of Dave's milestones: Dave has at least three unread notifications.
        String bob = Device.loginPage("bob@example.com", "bob123");
        for (int i = 0; i < 3; i++) {
            // System.nanoTime gives each high five a different typeID, so no two of the three
            // requests name the same milestone.
            Device.api("PUT", "movecoachapi/v3/user/hi5?athleteid=4&type=milestone&typeID=" + System.nanoTime(), bob, null, null);
        }
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");

        ShadowAlarmManager.ScheduledAlarm reminder = reminderAlarm(main);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(reminder.getTriggerAtMs());
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // The reminder must be armed for noon on the next calendar day. Only the day of year and
        // the hour are compared.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(12, at.get(Calendar.HOUR_OF_DAY));

        // Sending the alarm's operation runs the reminder as if the alarm had fired.
        reminder.operation.send();
        final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor("the daily reminder", () -> shadowOf(manager).getNotification(321) != null);
        String text = String.valueOf(shadowOf(manager).getNotification(321).extras.getCharSequence(Notification.EXTRA_TEXT));
        Matcher m = Pattern.compile("You have (\\d+) pending \\w+ notifications\\.").matcher(text);
        assertTrue(text, m.matches());
        // Expects at least three rather than exactly three, since the account may hold other
        // unread notifications besides the three high fives.
        assertTrue(text, Integer.parseInt(m.group(1)) >= 3);
    }

    @Test
    public void theReminderWaitsWhileAPushIsShowingAndComesOnceItIsDismissed() throws Exception {
        String bob = Device.loginPage("bob@example.com", "bob123");
        for (int i = 0; i < 3; i++) {
            Device.api("PUT", "movecoachapi/v3/user/hi5?athleteid=4&type=milestone&typeID=" + System.nanoTime(), bob, null, null);
        }
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        deliver("{\"type\":{\"ID\":5},\"record\":{\"ID\":\"1\"}}", "Bob high-fived your milestone.");
        final NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification push = shadowOf(manager).getNotification(5);

        reminderAlarm(main).operation.send();
        // No condition can signal that nothing was posted, so the test waits a fixed 3000 ms
        // before checking that the reminder is absent.
        Device.settle(3000);
        assertNull("a reminder while a push is showing", shadowOf(manager).getNotification(321));

        // The person swipes the push away; the next day's alarm brings the reminder.
        push.deleteIntent.send();
        // The delete intent is what the system sends when a notification is swiped away. This
        // pause lets the app handle it before the next alarm fires.
        Device.settle(500);
        reminderAlarm(main).operation.send();
        Device.waitFor("the daily reminder", () -> shadowOf(manager).getNotification(321) != null);
    }

    /**
     * Builds the payload the service reads: a custom JSON with the type and record IDs, and a
     * message JSON with the body. The body is pasted into the JSON unescaped, so it must contain
     * no double quote and no backslash.
     */
    private static void deliver(String custom, String body) throws Exception {
        Bundle data = new Bundle();
        data.putString("custom", custom);
        data.putString("message", "{\"body\":\"" + body + "\"}");
        PPFirebaseMessagingService service = Robolectric.setupService(PPFirebaseMessagingService.class);
        // The messaging service delivers on a worker thread of its own.
        Thread delivery = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        delivery.start();
        // The wait ends when the delivery thread is no longer alive, that is, once
        // onMessageReceived has returned.
        Device.waitFor("the message handled", () -> !delivery.isAlive());
    }

    private static ShadowAlarmManager.ScheduledAlarm reminderAlarm(PPMainActivity main) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm reminder = null;
        // Keeps the last scheduled alarm whose saved intent targets TimedNotificationReceiver.
        // Alarms with no component, or aimed at another component, are passed over.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            Intent fired = shadowOf(a.operation).getSavedIntent();
            if (fired.getComponent() != null && TimedNotificationReceiver.class.getName().equals(fired.getComponent().getClassName())) {
                reminder = a;
            }
        }
        assertNotNull("no alarm for the daily reminder", reminder);
        return reminder;
    }
}
