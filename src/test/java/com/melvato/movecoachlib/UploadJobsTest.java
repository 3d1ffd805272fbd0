package com.melvato.movecoachlib;

import android.app.Instrumentation;

import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Workout;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.FetchWorkoutsBetweenDates;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Workouts stored on the device while it was offline are uploaded by
 * App.uploadStoredWorkouts when the main screen comes back to the foreground online.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadJobsTest {
    private CompletedWorkoutRepository repository;

    @Test
    public void workoutStoredOfflineIsUploadedWhenTheMainScreenResumesOnline() throws Exception {
        PPMainActivity main = Device.signIn("dave@example.com", "dave123");
        Device.settle(500);
        repository = new CompletedWorkoutRepository();
        String notes = "Stored offline " + System.nanoTime();

        MainNavigationJobsTest.setConnected(false);
        final long row = storeRun(App.today(), notes);
        resume(main);
        assertTrue("kept while offline", waiting().containsKey(row));

        MainNavigationJobsTest.setConnected(true);
        resume(main);
        // Done: the local row is neither waiting nor in progress (the server's copy replaces it).
        Device.waitFor("the stored workout to be uploaded", () -> !waiting().containsKey(row)
                && !repository.getCompletedWorkoutsByUploadState(CompletedWorkoutRepository.UploadState.ACTIVE).containsKey(row));
        assertTrue("the server has it", serverNotesToday().contains(notes));
    }

    @Test
    public void failedUploadLeavesTheWorkoutToBeTriedAgain() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        ServerOutOfReach selector = new ServerOutOfReach(system);
        ProxySelector.setDefault(selector);
        try {
            PPMainActivity main = Device.signIn("dave@example.com", "dave123");
            Device.settle(500);
            repository = new CompletedWorkoutRepository();

            // The server refuses it (a log date with a time of day in it).
            final long refused = storeRun(App.today() + "T07:30", "Refused " + System.nanoTime());
            resume(main);
            // onResume marks it in progress at once; the refusal puts it back in the queue.
            Device.waitFor("the refused workout back in the queue", () -> waiting().containsKey(refused));

            // Connected, but the server is out of reach: the upload fails on the way.
            selector.outOfReach = true;
            ((OkHttpClient) RuncoachRestAdapter.getInstance().getOldApiRetrofit().callFactory()).connectionPool().evictAll();
            final long lost = storeRun(App.today(), "Lost " + System.nanoTime());
            resume(main);
            Device.waitFor("the workout back in the queue", () -> waiting().containsKey(lost));
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    /** The database a newer app left behind is rebuilt, and a workout stored offline still waits for upload. */
    @Test
    public void databaseOfANewerAppIsRebuiltAndStoresWorkouts() throws Exception {
        Device.freshProcess();
        RuncoachDatabase.getHelper().getWritableDatabase().setVersion(5);
        RuncoachDatabase.getHelper().close();
        Device.freshProcess();
        repository = new CompletedWorkoutRepository();
        long row = storeRun(App.today(), "Stored after a downgrade");
        assertTrue(waiting().containsKey(row));
    }

    /** The device's route to the server: nothing reaches it once it is out of reach. */
    private static final class ServerOutOfReach extends ProxySelector {
        private final ProxySelector system;
        volatile boolean outOfReach;

        ServerOutOfReach(ProxySelector system) {
            this.system = system;
        }

        @Override
        public List<Proxy> select(URI uri) {
            if (outOfReach && uri.getPort() == Device.PORT) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }
            return system.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }

    /** A run as WorkoutService stores it when the run screen could not upload it. */
    private long storeRun(String date, String notes) {
        CompletedWorkout run = new CompletedWorkout(date, ScheduledWorkout.createFreeWorkout("Runner"));
        run.totalDistance(3218.688);
        run.totalSeconds(1500);
        run.notes(notes);
        return repository.storeCompletedWorkout(run, CompletedWorkoutRepository.UploadState.NONE);
    }

    private java.util.HashMap<Long, CompletedWorkout> waiting() {
        return repository.getCompletedWorkoutsByUploadState(CompletedWorkoutRepository.UploadState.NONE);
    }

    /** The main screen leaves the foreground and comes back. */
    private void resume(PPMainActivity main) throws Exception {
        Instrumentation instrumentation = new Instrumentation();
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnResume(main);
        Device.settle(200);
    }

    /** The notes of today's workouts as the app reads them back from the server. */
    private List<String> serverNotesToday() throws Exception {
        final List<String> notes = new ArrayList<>();
        final boolean[] done = new boolean[1];
        new FetchWorkoutsBetweenDates().execute(App.dateToday(), App.dateToday(), new FetchWorkoutsBetweenDates.Callback() {
            @Override
            public void onSuccess(LinkedHashMap<String, ArrayList<Workout>> result) {
                for (ArrayList<Workout> day : result.values()) {
                    for (Workout w : day) {
                        if (w instanceof CompletedWorkout) {
                            notes.add(((CompletedWorkout) w).notes());
                        }
                    }
                }
                done[0] = true;
            }

            @Override
            public void onError(FetchWorkoutsBetweenDates.Error error) {
                done[0] = true;
            }
        });
        Device.waitFor("today's workouts from the server", () -> done[0]);
        return notes;
    }
}
