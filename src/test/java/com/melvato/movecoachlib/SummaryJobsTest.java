/*
 * Drives the workout summary screen under Robolectric against the test server that Device reaches.
 * Each test first posts a run through the API with trackedRun, then opens the summary for the
 * returned id with open. It then clicks views and checks two things: what the screen shows, and
 * what the server reports afterwards through the edit web page or the splits endpoint. The helpers
 * keep no state between calls, but each one reads the latest dialog or started intent, so it must
 * be called right after the click that produced it.
 */
package com.melvato.movecoachlib;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.workoutSummary.FullscreenWorkoutMap;
import com.melvato.movecoachlib.ui.workoutSummary.SummaryEditDialog;

import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.MeasureUtils;

import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The workout summary. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SummaryJobsTest {

    @Test
    public void trackedRunSummaryShowsItsRunMapAndSavesRatingAndNotes() throws Exception {
        PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        // The last argument is days ago, so the run is logged yesterday; the date string checked
        // below is built from the same one-day offset.
        String id = trackedRun("carol@example.com", "carol123", "41", 1);
        // the run tracker hands the uploaded run to the summary
        ActivityController<WorkoutSummaryActivity> c = open(main, id, true);
        // The summary is opened as if reached from the run tracker, which is why the rating and
        // notes dialog is expected to be showing further down.
        final WorkoutSummaryActivity summary = c.get();
        List<String> shown = texts(summary);
        // The expected values trace back to trackedRun: five 1000 m splits give 5.00 kilometers,
        // and 1500 s gives 25:00, or 5:00 per km. Splits 1 and 5 take 295 s, shown as 4:55; split
        // 3 takes 330 s, shown as 5:30.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(LocalDate.now().minusDays(1).toString("MMMM d, yyyy"),
                "5.00", "kilometers", "25:00", "5:00", "/km", "Km 1", "4:55 \u2044 km", "Km 3", "5:30 \u2044 km", "Km 5")));
        final GoogleMap map = map(summary);
        // Polylines are added after the map loads asynchronously, so this polls instead of
        // checking once.
        Device.waitFor("the run's path on the map", () -> !map.getPolylines().isEmpty());
        // The 21 points match trackedRun's GPS loop, which runs p from 0 to 20.
        assertEquals(21, map.getPolylines().get(0).getPoints().size());

        // the rating and notes dialog shown after tracking: saved to the server and shown
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be the summary's own edit dialog and still showing, not some
        // other dialog left from sign-in.
        assertTrue(dialog instanceof SummaryEditDialog && dialog.isShowing());
        // Per the assertion below, the happy choice is expected to appear on the server's edit
        // page as option 3 selected.
        dialog.findViewById(R.id.happy_rating).performClick();
        ((EditText) dialog.findViewById(R.id.notes)).setText("Windy by the river");
        dialog.findViewById(R.id.save).performClick();
        // Waiting for the notes on screen first means the save has gone through before the server
        // page is fetched.
        Device.waitFor("the notes on screen", () -> texts(summary).contains("Windy by the river"));
        // editPage yields a path relative to the base URL, which is the form Device.http takes.
        String page = Device.http("GET", editPage(id), null);
        assertTrue(page, page.contains("value=\"Windy by the river\"") && page.contains("<option value=\"3\" selected>"));

        // the map full screen
        mapFragment(summary).getView().performClick();
        // Robolectric only records started activities, so the fullscreen map is built by hand from
        // the recorded intent.
        Intent full = Device.nextStarted(summary);
        assertEquals(FullscreenWorkoutMap.class.getName(), full.getComponent().getClassName());
        FullscreenWorkoutMap fullMap = Robolectric.buildActivity(FullscreenWorkoutMap.class, full).setup().get();
        final GoogleMap big = map(fullMap);
        Device.waitFor("the path full screen", () -> !big.getPolylines().isEmpty());
    }

    @Test
    public void raceRatingAndNotesReachThatRace() throws Exception {
        PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        // Two runs of the same type on different days let the test show that the edit reaches only
        // the run whose summary is open.
        String other = trackedRun("carol@example.com", "carol123", "52", 1);
        String id = trackedRun("carol@example.com", "carol123", "52", 3);
        ActivityController<WorkoutSummaryActivity> c = open(main, id, true);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The sad rating is chosen here; only the notes are checked on the server for this run.
        dialog.findViewById(R.id.sad_rating).performClick();
        ((EditText) dialog.findViewById(R.id.notes)).setText("Cramp at km 4");
        dialog.findViewById(R.id.save).performClick();
        Device.waitFor("the notes on screen", () -> texts(c.get()).contains("Cramp at km 4"));
        assertTrue(Device.http("GET", editPage(id), null).contains("value=\"Cramp at km 4\""));
        // The other run's edit page must not carry these notes.
        assertFalse(Device.http("GET", editPage(other), null).contains("Cramp at km 4"));
    }

    @Test
    public void summaryPhotoChangeShareRemoveAndEdit() throws Exception {
        PPMainActivity main = Device.signIn("carol@example.com", "carol123");
        // This run is logged two days ago, so the two-day-old and one-day-old runs of the first
        // two tests do not collide with it.
        final String id = trackedRun("carol@example.com", "carol123", "41", 2);
        // The summary is opened without the tracker flag, so the photo and share lists are the
        // latest dialogs the helpers read.
        ActivityController<WorkoutSummaryActivity> c = open(main, id, false);
        WorkoutSummaryActivity summary = c.get();
        final GoogleMap map = map(summary);
        Device.waitFor("the map", () -> !map.getPolylines().isEmpty());

        // share the map alone: text and the map picture
        summary.findViewById(R.id.share_button).performClick();
        Intent shared = chooser(summary);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        // The stream is a file Uri; a non-empty file shows that the map picture was written before
        // sharing.
        assertTrue(new File(((Uri) shared.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

        // a photo from the gallery: uploaded to the server, offered for removal when the summary opens again
        summary.findViewById(R.id.photo_button).performClick();
        // With no photo yet the list has two items, and item 1 starts the gallery request that
        // pick answers.
        choose(2, 1);
        File jpeg = new File(summary.getCacheDir(), "picked.jpg");
        // A 640 by 480 solid-colour bitmap, compressed to JPEG at quality 90 in the cache
        // directory, serves as the picked photo.
        Bitmap picked = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(30, 120, 200));
        FileOutputStream out = new FileOutputStream(jpeg);
        picked.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        pick(c, jpeg);
        final WorkoutSummaryActivity s1 = summary;
        final String token = Device.loginPage("carol@example.com", "carol123");
        final String splits = "movecoachapi/v3/workout/" + id + "/gps/splits";
        // Both conditions are needed: the server must hold an http image URL, and the screen must
        // have finished its loading state before the next click.
        Device.waitFor("the upload", () -> api(token, "GET", splits, null).contains("\"imageUrl\":\"http")
                && s1.findViewById(R.id.loading).getVisibility() == View.GONE);
        // Destroying and reopening makes the summary reload from the server, so the three-item
        // list below reflects the stored photo.
        c.pause().stop().destroy();
        c = open(main, id, false);
        summary = c.get();
        summary.findViewById(R.id.photo_button).performClick();
        // Passing -1 picks nothing; the dialog is returned only to be dismissed.
        AlertDialog options = choose(3, -1);

        // share both: text, the map and the photo
        options.dismiss();
        summary.findViewById(R.id.share_button).performClick();
        // With a photo present the share button shows a three-item list; item 2 is expected to
        // share both pictures.
        choose(3, 2);
        shared = chooser(summary);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
        // The two streams are the map picture and the photo.
        assertEquals(2, shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        // change the photo, then remove it: the new one is gone from the server
        final String before = api(token, "GET", splits, null);
        summary.findViewById(R.id.photo_button).performClick();
        // Item 1 again goes to the gallery, now replacing the photo.
        choose(3, 1);
        pick(c, jpeg);
        final WorkoutSummaryActivity s2 = summary;
        // Any change in the splits response, compared with the snapshot taken before, counts as
        // the new photo being stored.
        Device.waitFor("the change", () -> !api(token, "GET", splits, null).equals(before)
                && s2.findViewById(R.id.loading).getVisibility() == View.GONE);
        summary.findViewById(R.id.photo_button).performClick();
        // Item 2 of the three-item list removes the photo; the server then reports an empty
        // imageUrl.
        choose(3, 2);
        Device.waitFor("the removal", () -> api(token, "GET", splits, null).contains("\"imageUrl\":\"\"")
                && s2.findViewById(R.id.loading).getVisibility() == View.GONE);
        c.pause().stop().destroy();
        c = open(main, id, false);
        summary = c.get();
        summary.findViewById(R.id.photo_button).performClick();
        // After removal and a reload, the list is back to two items.
        choose(2, -1).dismiss();

        // edit: the web page changes the time, the summary shows it on return, its splits once
        summary.findViewById(R.id.edit_button).performClick();
        Intent edit = Device.nextStarted(summary);
        assertEquals(PPAddEditWorkoutActivity.class.getName(), edit.getComponent().getClassName());
        // The test posts the edit form as the web page would, setting the time to 24 minutes; the
        // server answer must hand back with closeWebView.
        assertTrue(Device.http("POST", editPage(id), "submitted=1&time=0:24:00").contains("app('closeWebView')"));
        // This simulates the edit screen returning RESULT_OK to the summary.
        shadowOf(summary).receiveResult(edit, Activity.RESULT_OK, null);
        final WorkoutSummaryActivity s3 = summary;
        Device.waitFor("the new time", () -> texts(s3).contains("24:00"));
        // After the reload the splits must appear once; a count of 2 would mean they were appended
        // instead of replaced.
        assertEquals(1, Collections.frequency(texts(summary), "Km 3"));
    }

    static ActivityController<WorkoutSummaryActivity> open(PPMainActivity main, String id, boolean fromTracker) throws Exception {
        // The launch goes through the app's own starter, so the intent extras are the real ones;
        // the test then builds the activity from the recorded intent.
        WorkoutSummaryActivity.startWorkoutSummary(main, id, true, fromTracker);
        ActivityController<WorkoutSummaryActivity> c = Robolectric.buildActivity(WorkoutSummaryActivity.class, Device.nextStarted(main)).setup();
        // Loading being hidden is not enough, so the helper also waits until the first split row
        // is shown, meaning the splits have arrived.
        Device.waitFor("the summary", () -> c.get().findViewById(R.id.loading).getVisibility() == View.GONE
                && texts(c.get()).contains("Km 1"));
        return c;
    }

    /** Hands the photo file to the gallery request the summary made. */
    static void pick(ActivityController<WorkoutSummaryActivity> c, File jpeg) throws Exception {
        Intent gallery = Device.nextStarted(c.get());
        // The pause and resume around the result follow the order Android uses when the gallery
        // covers the screen and then returns.
        c.pause();
        shadowOf(c.get()).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        c.resume();
    }

    static String editPage(String id) {
        // The format URL takes five arguments, and the base URL prefix is cut off; this assumes
        // the formatted URL starts with Device.baseUrl().
        return String.format(RuncoachAPI.ADD_EDIT_WORKOUT_URL, "3", "", "edit", "", id).substring(Device.baseUrl().length());
    }

    static List<String> texts(Activity a) {
        return Device.shown(a.getWindow().getDecorView());
    }

    /** Picks item `which` (or none, with -1) of the list dialog on screen, which must have `count` items. */
    static AlertDialog choose(int count, int which) throws Exception {
        // The settle lets a dialog opened by the preceding click reach the screen before it is
        // read.
        Device.settle(100);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(count, d.getListView().getAdapter().getCount());
        if (which >= 0) {
            // Position and id are both passed as which, since the list's ids are not otherwise
            // used here.
            d.getListView().performItemClick(null, which, which);
            Device.settle(100);
        }
        return d;
    }

    /** The share chooser the screen opens; returns the intent it offers. */
    static Intent chooser(Activity a) throws Exception {
        Intent chooser = Device.nextStarted(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT; the share assertions run on
        // that inner intent.
        return (Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static SupportMapFragment mapFragment(FragmentActivity a) {
        return CalendarJobsTest.find(a.getSupportFragmentManager().getFragments(), SupportMapFragment.class);
    }

    static GoogleMap map(FragmentActivity a) throws Exception {
        // A one-element array lets the callback lambda store the map, since a captured local must
        // be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        mapFragment(a).getMapAsync(m -> map[0] = m);
        Device.waitFor("the map", () -> map[0] != null);
        return map[0];
    }

    /** A 5 km run in 25:00 with its GPS path and splits, as the run tracker uploads it for the user; returns its id. */
    static String trackedRun(String email, String password, String type, int daysAgo) throws Exception {
        String token = Device.loginPage(email, password);
        ArrayList<WorkoutEvent> splits = new ArrayList<>();
        StringBuilder gps = new StringBuilder("[");
        // Each split is 1000 m and cumulative distance grows by 1000 per split, so split k ends at
        // k km; only split 3 is slower.
        for (int k = 1; k <= 5; k++) {
            WorkoutEvent split = new WorkoutEvent(WorkoutEvent.EventType.SplitEvent);
            split.units(MeasureUtils.Units.Metric);
            split.distance(1000);
            split.time(k == 3 ? 330 : 295);
            split.pace(k == 3 ? 330 : 295);
            split.totalDistance(1000 * k);
            splits.add(split);
        }
        for (int p = 0; p <= 20; p++) {
            // Locale.US keeps a dot as the decimal separator. Points are 75 s apart, so the last,
            // at p 20, falls at 1500 s, the run's 25:00.
            gps.append(p == 0 ? "" : ",").append(String.format(java.util.Locale.US,
                    "{\"timestamp\":%d,\"latitude\":%.6f,\"longitude\":%.6f,\"altitude\":20.0,\"hzAccuracy\":5.0,\"type\":\"%s\"}",
                    p * 75000L, 51.50 + p * 0.002, -0.12 + (p % 2) * 0.001, p == 0 ? "start" : p == 20 ? "stop" : ""));
        }
        gps.append("]");
        // miles=3.10686 is 5 km in miles, and time=1500 is 25:00 in seconds; the GPS and split
        // JSON are URL-encoded into the form.
        String answer = api(token, "POST", "movecoachapi/v3/workout/new", "logDate=" + LocalDate.now().minusDays(daysAgo)
                + "&woid=" + type + "&miles=3.10686&time=1500&rating=0&notes="
                + "&logGps=" + enc(gps.toString()) + "&logInt=" + enc(App.workoutEventArrayToJson(splits).toString()));
        // The pattern accepts logID with its value quoted or unquoted and captures only the
        // digits.
        Matcher m = Pattern.compile("\"logID\":\"?(\\d+)").matcher(answer);
        // The ternary avoids calling group when nothing matched; the assertion then fails with the
        // server's answer as its message.
        assertNotNull(answer, m.find() ? m.group(1) : null);
        return m.group(1);
    }

    /** A call to the server's API with the user's token, as the app makes it. */
    static String api(String token, String method, String path, String form) throws Exception {
        return Device.api(method, path, token, "application/x-www-form-urlencoded", form);
    }

    static String enc(String v) throws Exception {
        return URLEncoder.encode(v, "UTF-8");
    }
}
