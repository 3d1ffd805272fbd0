/*
 * Builds a three-fix GPS track and two workout events, turns each list into JSON with App, through
 * text and back, and checks that every field set survives in order. Coordinates, altitude and
 * accuracy come back unchanged, each fix keeps its annotation, and times come back counted from
 * the first fix rather than as set.
 */
package com.melvato.movecoachlib;

import android.location.Location;

import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.util.MeasureUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

/**
 * A workout's GPS log and its split/interval events are stored and uploaded as JSON by App's
 * conversions; reading them back must give the same track and events.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJsonJobsTest {

    @Test
    public void gpsLogAndWorkoutEventsRoundTripThroughJson() throws Exception {
        ArrayList<Location> track = new ArrayList<>();
        String[] types = {"start", "", "stop"};
        // Each fix moves on by a fixed step, e.g. i = 2 adds 10000 ms to the time, 0.002 degrees
        // to latitude and longitude, and 2 m of altitude.
        for (int i = 0; i < 3; i++) {
            Location l = new Location("gps");
            l.setTime(1700000000000L + i * 5000L);
            l.setLatitude(42.3554 + i * 0.001);
            l.setLongitude(-71.0655 + i * 0.001);
            l.setAltitude(20 + i);
            l.setAccuracy(5f);
            // Each fix is tagged with types[i], and its read-back copy must give the same tag.
            App.setLocationAnnotation(l, types[i]);
            track.add(l);
        }
        // Stored as text and read back, as the workout tables do.
        ArrayList<Location> back = App.jsonToLocationArray(new JSONArray(App.locationArrayToJson(track).toString()));
        assertEquals(3, back.size());
        for (int i = 0; i < 3; i++) {
            // Times were set from a large base, but the expected values are 0, 5000 and 10000, the
            // offsets from the first fix.
            assertEquals("time since the first fix, in ms", i * 5000L, back.get(i).getTime());
            assertEquals(track.get(i).getLatitude(), back.get(i).getLatitude(), 1e-9);
            assertEquals(track.get(i).getLongitude(), back.get(i).getLongitude(), 1e-9);
            assertEquals(track.get(i).getAltitude(), back.get(i).getAltitude(), 1e-9);
            assertEquals(5f, back.get(i).getAccuracy(), 1e-6);
            assertEquals(types[i], App.getLocationAnnotation(back.get(i)));
        }

        ArrayList<WorkoutEvent> events = new ArrayList<>();
        WorkoutEvent split = new WorkoutEvent(WorkoutEvent.EventType.SplitEvent);
        // A one-mile split (1609.344 m) in 540 s, with 3218.688 m, two miles, covered in total.
        split.distance(1609.344);
        split.time(540);
        split.pace(335.5);
        split.totalDistance(3218.688);
        split.units(MeasureUtils.Units.Imperial);
        events.add(split);
        WorkoutEvent interval = new WorkoutEvent(WorkoutEvent.EventType.IntervalEvent);
        // The interval sets no totalDistance, so that field is checked only on the split.
        interval.distance(400);
        interval.time(95);
        interval.pace(237.5);
        interval.units(MeasureUtils.Units.Metric);
        events.add(interval);

        // Same text round trip as the track; reading back by index also checks order, split first
        // and interval second.
        ArrayList<WorkoutEvent> read = App.jsonToWorkoutEventArray(new JSONArray(App.workoutEventArrayToJson(events).toString()));
        assertEquals(2, read.size());
        assertEquals(WorkoutEvent.EventType.SplitEvent, read.get(0).type());
        assertEquals(1609.344, read.get(0).distance(), 1e-9);
        assertEquals(540, read.get(0).time(), 1e-9);
        assertEquals(335.5, read.get(0).pace(), 1e-9);
        assertEquals(3218.688, read.get(0).totalDistance(), 1e-9);
        assertEquals(MeasureUtils.Units.Imperial, read.get(0).units());
        assertEquals(WorkoutEvent.EventType.IntervalEvent, read.get(1).type());
        assertEquals(400, read.get(1).distance(), 1e-9);
        assertEquals(95, read.get(1).time(), 1e-9);
        assertEquals(237.5, read.get(1).pace(), 1e-9);
        assertEquals(MeasureUtils.Units.Metric, read.get(1).units());
    }
}
