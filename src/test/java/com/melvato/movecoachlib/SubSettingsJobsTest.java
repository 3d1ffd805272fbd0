/*
 * Opens the sub-settings screen for Grace from the Settings tab and flips two switches: audio
 * feedback, checked in SharedPrefs, and profile privacy, checked in SharedPrefs and then on a
 * second screen built from the same intent. That second screen reads privacy from the server. It
 * also shows that audio stays off. The test then starts a free move from Home and plays the
 * device's part by hand: speech engine ready, one GPS fix, and the service's next start command.
 * It then asserts that nothing was spoken. open waits for the page to show before any switch is
 * read.
 */
package com.melvato.movecoachlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.ui.SubSettingsActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sub-settings screen opened from Settings. Grace (a seeded user no other
 * test changes this way) is used, as the privacy switch changes the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SubSettingsJobsTest {

    /**
     * Audio feedback off is stored and keeps a workout silent; profile privacy is stored on the
     * server and kept locally.
     */
    @Test
    public void subSettingsAudioAndPrivacy() throws Exception {
        PPMainActivity main = Device.signIn("grace@example.com", "grace123");
        main.onClickMenuBarProfile(main.findViewById(R.id.menubar_profile));
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.settle(300);
        main.findViewById(R.id.top_level_settings).performClick();
        Intent subSettings = Device.nextStarted(main);
        assertEquals(SubSettingsActivity.class.getName(), subSettings.getComponent().getClassName());
        // open returns only once the settings list and the privacy label are both shown, so the
        // switches read below hold their loaded values.
        Activity sub = open(subSettings);

        // Audio feedback off: stored, and the workout speaks nothing.
        SwitchCompat audio = (SwitchCompat) sub.findViewById(R.id.audio_feedback_switch);
        assertTrue(audio.isChecked());
        audio.performClick();
        assertEquals("Disabled", ((TextView) sub.findViewById(R.id.audio_feedback_label)).getText().toString());
        assertFalse(SharedPrefs.enableAudio());

        // Profile privacy flipped: kept locally, and the server keeps it (the screen opened again
        // reads it from there).
        SwitchCompat privacy = (SwitchCompat) sub.findViewById(R.id.profile_privacy_switch);
        // The starting value is read rather than assumed, because the server keeps privacy between
        // runs. If the profile starts public, the click makes it private and the label must read
        // "Private".
        final boolean makePrivate = !privacy.isChecked();
        privacy.performClick();
        assertEquals(makePrivate ? "Private" : "Public", ((TextView) sub.findViewById(R.id.profile_privacy_label)).getText().toString());
        assertEquals(makePrivate, SharedPrefs.getUser().isPrivateProfile());
        // The pause gives the server update time to land before a second screen is opened, since
        // that screen reads privacy from the server.
        Device.settle(1000);
        Activity again = open(subSettings);
        assertEquals(makePrivate, ((SwitchCompat) again.findViewById(R.id.profile_privacy_switch)).isChecked());
        assertEquals(makePrivate, SharedPrefs.getUser().isPrivateProfile());
        assertFalse(((SwitchCompat) again.findViewById(R.id.audio_feedback_switch)).isChecked());

        // A free move from Home: started with audio off, nothing is spoken.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onClickGo(null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        Device.settle(500);
        // The run screen is built from the intent the main screen started on this press. Building
        // it starts WorkoutService, whose start intent is taken next.
        main.onClickGo(null);
        ActivityController<RunActivity> run = Robolectric.buildActivity(RunActivity.class, Device.nextStarted(main)).setup();
        Intent init = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        final ServiceController<WorkoutService> service = Robolectric.buildService(WorkoutService.class, init).create().startCommand(0, 1);
        // The device's part: the speech engine comes up and the GPS gives a first fix.
        final TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The engine's ready callback is fired by hand. Without it, the service could not speak at
        // all, and an empty spoken list would prove nothing about the audio setting.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // A fresh fix accurate to 5 m, stamped with the current time, stands in for the GPS's
        // first location.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(42.3554);
        fix.setLongitude(-71.0655);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        final Intent[] start = new Intent[1];
        // After the fix the workout is started through a further service start; that intent is
        // kept so it can be delivered below.
        Device.waitFor("the workout started", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                return start[0] != null;
            }
        });
        // The intent is delivered by hand as start id 2, after the id 1 used when the service was
        // created.
        service.get().onStartCommand(start[0], 0, 2);
        Device.settle(300);
        // The spoken list is the failure message, so a failure shows what was said.
        assertTrue(shadowOf(tts).getSpokenTextList().toString(), shadowOf(tts).getSpokenTextList().isEmpty());
        run.pause().stop().destroy();
    }

    /**
     * Builds a new sub-settings screen from the intent and waits until its settings list and
     * privacy label are shown.
     */
    private static Activity open(Intent intent) throws Exception {
        final Activity sub = Robolectric.buildActivity(SubSettingsActivity.class, intent).setup().get();
        Device.waitFor("the sub-settings page", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return sub.findViewById(R.id.settings).isShown() && sub.findViewById(R.id.profile_privacy_label).isShown();
            }
        });
        return sub;
    }
}
