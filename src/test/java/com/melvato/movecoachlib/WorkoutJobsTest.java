package com.melvato.movecoachlib;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.LocationMonitor;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A GPS workout recorded on the run screen, stored, uploaded and summarised;
 * and a recorded GPS log replayed through LocationMonitor's playback path.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutJobsTest {
    private static final double START_LAT = 42.3601, START_LNG = -71.0589;
    private static final double METERS_PER_DEGREE_LAT = 111_320;
    private static final double STEP = 18;

    private ServiceController<WorkoutService> service;
    private ShadowTextToSpeech speech;
    private long fixTime;
    private int fixCount;

    @Test
    public void gpsWorkoutIsRecordedStoredUploadedAndSummarised() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        Application app = RuntimeEnvironment.getApplication();

        // Free move tab, GO: the run screen starts with a free run.
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(0).select();
        Device.settle(200);
        ActivityController<RunActivity> runScreen = start(main);
        final RunActivity run = runScreen.get();

        // A mile and a bit at 9 m/s: the screen follows, and the first mile is announced.
        run(91);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        final TextView distance = run.findViewById(R.id.distance_text);
        assertEquals("1.00", distance.getText().toString());
        assertFalse("0:00".equals(((TextView) run.findViewById(R.id.time_text)).getText().toString()));
        assertEquals("2:59", ((TextView) run.findViewById(R.id.pace_text)).getText().toString());
        assertTrue(speech.getSpokenTextList().get(speech.getSpokenTextList().size() - 1).contains("Total distance 1 mile"));

        // Pause and resume.
        run.findViewById(R.id.pause_button).performClick();
        deliverServiceCommands(app);
        assertEquals(View.VISIBLE, run.findViewById(R.id.resume_button).getVisibility());
        assertTrue(speech.getSpokenTextList().contains(app.getString(R.string.speak_pause)));
        run.findViewById(R.id.resume_button).performClick();
        deliverServiceCommands(app);
        assertEquals(View.VISIBLE, run.findViewById(R.id.pause_button).getVisibility());
        assertTrue(speech.getSpokenTextList().contains(app.getString(R.string.speak_resume)));
        Thread.sleep(2000);
        for (int i = 92; i <= 95; i++) {
            feedFix(STEP * i);
        }

        // Stop, confirmed: the workout is stored with its path and raw GPS log.
        stop(run);
        CompletedWorkout stored = new CompletedWorkoutRepository().getCompletedWorkout(WorkoutService.getCompletedWorkoutId());
        assertNotNull("stored workout", stored);
        assertEquals(95, stored.gpsLog().size());
        assertEquals(WorkoutService.LOCATION_TAG_START, App.getLocationAnnotation(stored.workoutPath().get(0)));
        assertTrue(stored.totalDistance() > 1609.344);

        // Uploaded: the run screen opens the summary of the server's copy, with its path and split.
        final WorkoutSummaryActivity shown = summary(runScreen);
        final GoogleMap[] map = new GoogleMap[1];
        for (android.support.v4.app.Fragment f : shown.getSupportFragmentManager().getFragments()) {
            if (f instanceof SupportMapFragment) {
                ((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
            }
        }
        Device.waitFor("the map", () -> map[0] != null && !map[0].getPolylines().isEmpty());
        List<String> texts = AppStartTest.texts(shown.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("1.05") && texts.contains("Mile 1"));
        // Two stretches of path, split at the pause.
        assertEquals(2, map[0].getPolylines().size());
        assertEquals(91, map[0].getPolylines().get(0).getPoints().size());

        // The stored raw log replays through the monitor's playback path, pause and all.
        final List<Location> replayed = new ArrayList<>();
        final boolean[] ended = new boolean[1];
        LocationMonitor player = new LocationMonitor(new LocationMonitor.LocationMonitorListener() {
            @Override
            public void onLocationUpdate(Location location) {
                replayed.add(location);
            }

            @Override
            public void onLocationAccuracyUpdate(LocationMonitor.LocationAccuracy accuracy) {
            }

            @Override
            public void onLocationMonitorInit() {
            }

            @Override
            public void onPlaybackEnded() {
                ended[0] = true;
            }
        });
        player.startPlayback(stored.gpsLog(), 100);
        long end = System.currentTimeMillis() + 15000;
        while (!ended[0] && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("the replay ended", ended[0]);
        assertTrue(player.isPlayback());
        assertFalse(replayed.isEmpty());
        // The log's own times: about three minutes, and about a mile.
        assertTrue(player.getSeconds() > 180);
        assertTrue(player.getActualMeters() > 1500);
    }

    /** Frank's goal race is today: Go tracks it as a race; its result, summary and rating reach that race. */
    @Test
    public void raceDayIsTrackedSummarisedAndRated() throws Exception {
        final PPMainActivity main = Device.signIn("frank@example.com", "frank123");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.waitFor("the race day's Go", () -> main.findViewById(R.id.menubar_go).isEnabled()
                && ReflectionHelpers.getField(main, "mTodayWorkout") != null);
        ActivityController<RunActivity> runScreen = start(main);
        run(30);
        stop(runScreen.get());
        WorkoutSummaryActivity shown = summary(runScreen);
        String id = shown.getIntent().getStringExtra("ARG_WORKOUT_ID");
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.meh_rating).performClick();
        rate.findViewById(R.id.save).performClick();
        String token = Device.loginPage("frank@example.com", "frank123");
        Device.waitFor("the rating on the server", () -> Device.api("GET", "movecoachapi/v3/workout/" + id + "/gps/splits",
                token, null, null).contains("\"rating\":\"2.0\""));
        assertTrue(Device.api("GET", "movecoachapi/v3/workout/" + id + "/gps/splits", token, null, null).contains("\"logGps\":\"[{"));
        JSONObject race = new JSONObject(Device.api("GET", "movecoachapi/v3/race/list", token, null, null))
                .getJSONArray("pastRace").getJSONObject(0);
        assertEquals("Harborwalk 5K", race.getString("name"));
        assertTrue(race.getInt("time") > 0);
    }

    /** Alice skips her warm-up on the move: the main part's distance counts from the skip. */
    @Test
    public void skippedStageLeavesTheNextToCountItsOwnDistance() throws Exception {
        final PPMainActivity main = Device.signIn("alice@example.com", "alice123");
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(1).select();
        Device.waitFor("today's Go", () -> main.findViewById(R.id.menubar_go).isEnabled()
                && ReflectionHelpers.getField(main, "mTodayWorkout") != null);
        RunActivity run = start(main).get();
        run(10);
        run.findViewById(R.id.skip_button).performClick();
        deliverServiceCommands(RuntimeEnvironment.getApplication());
        // Nine fixes of 18 m: 162 m, a tenth of a mile.
        for (int i = 11; i <= 19; i++) {
            feedFix(STEP * i);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("0.10", ((TextView) run.findViewById(R.id.distance_text)).getText().toString());
    }

    /** Go on the main screen: the run screen and its service, the voice ready and the first fix; the workout has started. */
    private ActivityController<RunActivity> start(PPMainActivity main) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.findViewById(R.id.menubar_go).performClick();
        ActivityController<RunActivity> runScreen = Robolectric.buildActivity(RunActivity.class, Device.nextStarted(main)).setup();
        RunActivity run = runScreen.get();
        assertEquals(View.VISIBLE, run.findViewById(R.id.acquiring_gps).getVisibility());

        // The run screen asked for the service; the device starts it.
        deliverServiceCommands(app);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotNull(tts);
        speech = shadowOf(tts);
        // The speech engine reports ready.
        speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // The first fix ends the GPS wait; the workout starts and the voice gives its start cues.
        feedFix(0);
        Device.waitFor("the workout to start", () -> {
            deliverServiceCommands(app);
            return speech.getSpokenTextList().contains(app.getString(R.string.speak_start));
        });
        assertEquals(View.GONE, run.findViewById(R.id.acquiring_gps).getVisibility());
        return runScreen;
    }

    /**
     * Fixes up to the given one. The monitor counts a fix's distance against the wall time since
     * the run began, so the first gap is waited out.
     */
    private void run(int lastFix) throws Exception {
        feedFix(STEP);
        Thread.sleep(2000);
        for (int i = 2; i <= lastFix; i++) {
            feedFix(STEP * i);
        }
    }

    /** Stop, confirmed: the service stores the workout, and the run screen hears of it and uploads it. */
    private void stop(RunActivity run) throws Exception {
        run.findViewById(R.id.stop_button).performClick();
        Device.settle(100);
        DialogFragment prompt = (DialogFragment) run.getFragmentManager().findFragmentByTag("stop_dialog_tag");
        ((AlertDialog) prompt.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 1);
    }

    /** The summary the run screen opens once the workout is uploaded; the run screen is closed. */
    private static WorkoutSummaryActivity summary(ActivityController<RunActivity> runScreen) throws Exception {
        Intent summary = Device.nextStarted(runScreen.get());
        runScreen.pause().stop().destroy();
        assertEquals(WorkoutSummaryActivity.class.getName(), summary.getComponent().getClassName());
        final WorkoutSummaryActivity shown = Robolectric.buildActivity(WorkoutSummaryActivity.class, summary).setup().get();
        Device.waitFor("the workout summary", () -> ((TextView) shown.findViewById(R.id.distance)).getText().length() > 0);
        Device.settle(300);
        return shown;
    }

    private void deliverServiceCommands(Application app) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent command;
        while ((command = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WorkoutService.class, command).create();
            }
            service.withIntent(command).startCommand(0, 1);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A GPS fix metersNorth of the start, 2 s after the previous one by its own time, moving at
     * 9 m/s; the looper's clock moves on with it.
     */
    private void feedFix(double metersNorth) {
        if (fixCount == 0) {
            fixTime = System.currentTimeMillis();
        } else {
            fixTime += 2000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        fixCount++;
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(START_LAT + metersNorth / METERS_PER_DEGREE_LAT);
        fix.setLongitude(START_LNG);
        fix.setAccuracy(5);
        fix.setSpeed(9);
        fix.setTime(fixTime);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
