/*
 * Signs in while online so that today's plan reaches the ScheduledWorkoutRepository, then cuts the
 * connection and builds a new main screen whose GO button has only the stored plan to work from.
 * The workout handed to the run screen is read from the intent's extras and checked for its
 * assignment text and for the split cue kept on its stages. The steps must run in this order: the
 * store has to hold today's workout before going offline, or GO would have nothing to start.
 */
package com.melvato.movecoachlib;

import android.content.Intent;

import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.repository.ScheduledWorkoutRepository;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;

/**
 * The plan kept on the device: offline, Today's GO starts the workout read back from the store,
 * with the coach's split cue (a SparseArrayParcelable through the database) still on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StoredScheduleJobsTest {

    @Test
    public void offlineTodaysWorkoutComesFromTheStoreWithItsCoachingCue() throws Exception {
        Device.signIn("alice@example.com", "alice123");
        final ScheduledWorkoutRepository store = new ScheduledWorkoutRepository();
        // The plan is stored after sign-in, not during it, so the test polls the store for a
        // today-to-today range before going offline.
        Device.waitFor("today's plan in the store", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !store.getAllScheduledWorkoutsBetweenDates(App.dateToday(), App.dateToday()).isEmpty();
            }
        });

        // The connection is cut before the activity is built, so anything it shows has to come
        // from the store.
        MainNavigationJobsTest.setConnected(false);
        final PPMainActivity main = Robolectric.buildActivity(PPMainActivity.class).setup().get();
        Device.waitFor("GO for today's workout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.menubar_go).isEnabled();
            }
        });
        main.onClickGo(null);
        Intent run = Device.nextStarted(main);
        ScheduledWorkout workout = run.getExtras().getParcelable("EXTRA_WORKOUT");
        assertEquals("30 minutes effort 4", workout.displayAssignment());

        ArrayList<String> cues = new ArrayList<>();
        // Every stage's split messages are flattened into "key: value" strings. An entry lost or
        // duplicated on the way through the database would make the count differ from 1.
        for (Stage stage : workout.stages()) {
            for (int i = 0; i < stage.splitPaceMessages().size(); i++) {
                cues.add(stage.splitPaceMessages().keyAt(i) + ": " + stage.splitPaceMessages().valueAt(i));
            }
        }
        assertEquals(1, cues.size());
        // The placeholder is compared as stored, with "$targetPace" unexpanded.
        assertEquals("0: Split done. Aim for $targetPace.", cues.get(0));
    }
}
