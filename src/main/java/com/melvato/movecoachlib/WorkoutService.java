/*
 * Runs a scheduled workout as a foreground service: static helpers send command intents,
 * onStartCommand routes them to doStart, doPause, doResume, doStop or doSkip, and progress goes
 * back to clients as local broadcasts. Setup waits for two asynchronous callbacks, from the
 * location monitor and the text-to-speech engine, before it announces that init is complete. A
 * started workout begins tracking only after the spoken start phrase finishes; the first location
 * update then starts a 100 ms timer loop. Each tick, tickWorkout measures the current stage
 * against baselines taken when the stage began, reports splits and interval results, and may
 * advance the stage. The lifecycle state and the last saved workout id are kept in shared
 * preferences so that static callers can read them.
 */
package com.melvato.movecoachlib;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.SparseArray;

import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.util.LocationMonitor;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * WorkoutService is a service to run a prescribed workout.  The service expects to be controlled by intents.
 *   Init - initialize the workout service
 *   Start - Start a workout
 *   Pause - Pause a workout
 *   Resume - Resume a workout
 *   Stop - Stop a workout
 *   Skip - Skip ahead to the next interval
 * Some of the commands allow data to be sent with the intent via extras.
 */

public class WorkoutService extends Service implements
        LocationMonitor.LocationMonitorListener {
    public static final String TAG = "WorkoutService";

    // Broadcasts sent to clients
    public static final String BROADCAST_INIT_COMPLETE = "com.brierwoodapps.BROADCAST_INIT_COMPLETE";
    public static final String BROADCAST_GPS_QUALITY = "com.brierwoodapps.BROADCAST_GPS_QUALITY";
    public static final String BROADCAST_RUN_UPDATE = "com.brierwoodapps.BROADCAST_RUN_UPDATE";
    public static final String BROADCAST_WORKOUT_EVENT = "com.brierwoodapps.BROADCAST_WORKOUT_EVENT";
    public static final String BROADCAST_WORKOUT_COMPLETE = "com.brierwoodapps.BROADCAST_WORKOUT_COMPLETE";

    // Extras for BROADCAST_GPS_QUALITY
    public static final String EXTRA_GPS_QUALITY = "EXTRA_GPS_QUALITY";

    // Extras for BROADCAST_RUN_UPDATE
    public static final String EXTRA_UNITS = "EXTRA_UNITS";
    public static final String EXTRA_TIME = "EXTRA_TIMER";
    public static final String EXTRA_DISTANCE = "EXTRA_DISTANCE";
    public static final String EXTRA_PACE = "EXTRA_PACE";
    public static final String EXTRA_INSTRUCTION = "EXTRA_INSTRUCTION";

    // Extras for BROADCAST_WORKOUT_EVENT
    public static final String EXTRA_WORKOUT_EVENT = "EXTRA_WORKOUT_EVENT";
    public static final String EXTRA_TARGET_PACE = "EXTRA_TARGET_PACE";

    // Extras for BROADCAST_WORKOUT_COMPLETE
    public static final String EXTRA_COMPLETED_WORKOUT_ID = "EXTRA_COMPLETED_WORKOUT_ID";

    // Extras for outgoing commands
    public static final String EXTRA_WORKOUT_COMMAND = "EXTRA_WORKOUT_COMMAND";
    public static final String EXTRA_WORKOUT = "EXTRA_WORKOUT";
    public static final String EXTRA_PLAYBACK_LOG_FILE = "EXTRA_PLAYBACK_LOG_FILE";
    public static final String EXTRA_PLAYBACK_RATE = "EXTRA_PLAYBACK_TIME_RATE";

    // Annotations used to tag special locations in the location log.
    public static final String LOCATION_TAG_GPS = "gps";
    public static final String LOCATION_TAG_START = "start";
    public static final String LOCATION_TAG_PAUSE = "pause";
    public static final String LOCATION_TAG_RESUME = "resume";
    public static final String LOCATION_TAG_STOP = "stop";
    public static final String LOCATION_TAG_END = "end";

    /**
     * Commands carried in EXTRA_WORKOUT_COMMAND. Init has no case in onStartCommand, so sending it
     * only starts the service; onCreate then does the setup if the service was not already
     * running.
     */
    public enum WorkoutCommand {
        Init,
        Start,
        Stop,
        Pause,
        Resume,
        Skip
    }

    /**
     * Not used by either speak method; speak with a callback uses the spoken text itself as the
     * utterance id.
     */
    private static final String INSTRUCTION_UTTERANCE_ID = "INSTRUCTION_UTTERANCE_ID";

    private static final int NOTIFICATION_ID = 1;
    private static final String PREF_WORKOUT_SERVICE_STATE = "PREF_WORKOUT_SERVICE_STATE";
    /**
     * The lifecycle stage saved under PREF_WORKOUT_SERVICE_STATE: Started in onCreate, Initialized
     * once both engines report ready, Running in doStart, and Stopped in doStop and onDestroy.
     */
    public enum WorkoutState {
        Started,
        Initialized,
        Running,
        Stopped
    }

    /**
     * Holds the id returned when the last finished workout was stored; "0" is the default, and
     * clearCompletedWorkout writes "0" again.
     */
    private static final String PREF_COMPLETED_WORKOUT_ID = "PREF_COMPLETED_WORKOUT_ID_V2";

    private TextToSpeech mTextToSpeech; // Speech synthesizer
    /**
     * Set true even when the engine fails to initialize, so that a failed engine does not block
     * the init-complete broadcast.
     */
    private boolean mTextToSpeechReady; // True when the text to speech engine is ready to go.
    private boolean mLocationMonitorReady; // True when LocationMonitor is ready to go.

    private LocationMonitor mLocationMonitor = null;

    private ScheduledWorkout mWorkout = null; // The workout being executed
    private Stage mCurrentStage = null;       // The current stage being run.
    /**
     * Index into mWorkout.stages(); it can move by more than one when a skip uses the stage's
     * skipAhead value.
     */
    private int mWorkoutStageIndex = 0;        // The index of current stage.
    /**
     * Monitor seconds and actual meters at the start of the stage; a tick subtracts these to get
     * stage time and distance.
     */
    private double mStageStartSeconds = 0;     // Workout timer when stage started
    private double mStageStartMeters = 0;      // Workout distance when stage started.
    private double mSplitStartSeconds = 0;      // Split timer when split started
    /**
     * How many splits have been reported in this stage; it is compared against the floor of stage
     * meters divided by split distance.
     */
    private int mStageSplitCount = 0;          // Number of stage splits
    /**
     * Stops a stage's interval result and message from firing again on later ticks while a stage
     * without auto-advance stays current.
     */
    private boolean mCurrentStageComplete = false; // True if current stage is already complete
    private boolean mPaused = false;           // True if workout is currently paused
    /**
     * Set by doResume so that the next location update gets the resume tag; cleared by that update
     * or by doPause.
     */
    private boolean mResuming = false;         // True if just resuming.

    /**
     * Locations tagged start, gps, pause, resume or end; this list becomes the completed workout's
     * path, while the monitor's own raw log is attached separately as the GPS log.
     */
    private ArrayList<Location> mLocationLog = new ArrayList<>(); // log of all detected locations
    private ArrayList<WorkoutEvent> mWorkoutEvents = new ArrayList<>(); // log of all workout events (for display)

    // This handler and runnable is used to create a 100ms timer loop while the service is running.
    private final Handler mTimerHandler = new Handler();
    /**
     * Posted by the first location update and removed in doStop. While paused the loop keeps
     * running but skips tickWorkout.
     */
    private final Runnable mTimerRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposting before the tick keeps the 100 ms cadence going whatever tickWorkout does.
            mTimerHandler.postDelayed(this, 100);

            if(!mPaused) {
                tickWorkout();
            }
        }
    };

    /**
     * Allows to have local access to this object from an activity
     */
    public class LocalBinder extends Binder {
        /**
         * Package-private, so only code in this package can reach the service object through the
         * binder.
         */
        WorkoutService getService() {
            return WorkoutService.this;
        }
    }
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding hands back the same binder every time; commands still arrive through
        // onStartCommand.
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "WorkoutService onCreate()");

        // When the WorkoutService starts, we need to present a persistent foreground notification.
        Intent notificationIntent = new Intent(this, RunActivity.class);
        // Built like a launcher intent, so tapping the notification opens RunActivity through the
        // app's task.
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setColor(ContextCompat.getColor(App.getContext(), R.color.runcoach_light_blue))
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .build();

        // The service runs in the foreground until terminateService removes the notification with
        // stopForeground.
        startForeground(NOTIFICATION_ID, notification);

        // Setup location monitor...
        mLocationMonitorReady = false;
        // The monitor reports back to this object through onLocationMonitorInit, onLocationUpdate,
        // onLocationAccuracyUpdate and onPlaybackEnded.
        mLocationMonitor = new LocationMonitor(this);
        mLocationMonitor.init();

        mTextToSpeechReady = false;
        mTextToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Whichever of this callback and onLocationMonitorInit comes last triggers the
                // BROADCAST_INIT_COMPLETE in checkInitComplete.
                if (status == TextToSpeech.SUCCESS) {
                    Log.d(TAG, "Connected to Text to Speech engine.");
                    mTextToSpeech.setLanguage(Locale.getDefault());
                } else {
                    Log.e(TAG, "Failed to initialize Text to Speech engine.");
                    // With the engine null, both speak methods stay silent, and speak with a
                    // callback runs the callback at once, so the workout still starts and stops.
                    mTextToSpeech = null;
                }

                mTextToSpeechReady = true;
                checkInitComplete();
            }
        });

        // Marks the service as Started before init has finished; checkInitComplete later moves it
        // to Initialized.
        SharedPrefs.setUserPref(PREF_WORKOUT_SERVICE_STATE, WorkoutState.Started.toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "WorkoutService onDestroy");

        // Releases the monitor and the speech engine, then records Stopped so getServiceState
        // reads correctly even if doStop never ran.
        mLocationMonitor.destroy();

        if(mTextToSpeech != null) {
            mTextToSpeech.stop();
            mTextToSpeech.shutdown();
        }

        SharedPrefs.setUserPref(PREF_WORKOUT_SERVICE_STATE, WorkoutState.Stopped.toString());
    }

    // The Activity using this service should always call startService and send a command.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service after it is killed, and that restart
        // may deliver a null intent, which is only logged here.
        if(intent == null) {
            Log.e(TAG, "Service started without intent???");
        } else {
            // An intent without this extra gives null and is ignored; Init falls through the
            // switch because it has no case.
            WorkoutCommand command = (WorkoutCommand)intent.getSerializableExtra(EXTRA_WORKOUT_COMMAND);
            if(command != null) {
                switch (command) {
                    case Start:
                        ScheduledWorkout workout = intent.getParcelableExtra(EXTRA_WORKOUT);
                        String playbackLogFile = intent.getStringExtra(EXTRA_PLAYBACK_LOG_FILE);
                        // Playback rate defaults to 1, normal speed, when the extra is missing.
                        int playbackRate = intent.getIntExtra(EXTRA_PLAYBACK_RATE, 1);
                        doStart(workout, playbackLogFile, playbackRate);
                        break;

                    case Stop:
                        doStop(false);
                        break;

                    case Pause:
                        doPause();
                        break;

                    case Resume:
                        doResume();
                        break;

                    case Skip:
                        doSkip(true);
                        break;
                }
            }
        }

        // Asks the system to recreate the service if its process is killed while it is started.
        return START_STICKY;
    }

    @Override
    public void onLocationMonitorInit() {
        // Paired with mTextToSpeechReady; the init broadcast waits for both flags.
        mLocationMonitorReady = true;
        checkInitComplete();
    }

    @Override
    public void onLocationUpdate(Location location) {
        // An empty log means this is the first fix of the run, so it starts the timer loop and
        // gets the start tag. doStart clears the log, so this holds once per workout.
        if(mLocationLog.size() == 0) {
            // The first location update occurs at the beginning of the run.  Start the timer loop.
            Log.d(TAG, "First location received. Starting timer loop.");
            mTimerHandler.postDelayed(mTimerRunnable, 0);
            App.setLocationAnnotation(location, LOCATION_TAG_START);
        } else if(mResuming) {
            App.setLocationAnnotation(location, LOCATION_TAG_RESUME);
            mResuming = false;
        } else {
            App.setLocationAnnotation(location, LOCATION_TAG_GPS);
        }

        mLocationLog.add(location);
    }

    @Override
    public void onLocationAccuracyUpdate(LocationMonitor.LocationAccuracy quality) {
        // Inform clients of the change in GPS accuracy.
        Intent intent = new Intent(BROADCAST_GPS_QUALITY);
        // Clients get the quality value as it arrives; the service itself does nothing else with
        // it.
        intent.putExtra(EXTRA_GPS_QUALITY, quality);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPlaybackEnded() {
        // The end of a playback log ends the workout as stopped, not finished, so the ended phrase
        // is spoken.
        doStop(false);
    }

    private void checkInitComplete() {
        // Sends the init broadcast and the Initialized state only when both flags are set; either
        // callback can arrive first, and each calls this method.
        if(mLocationMonitorReady && mTextToSpeechReady) {
            Intent intent = new Intent(BROADCAST_INIT_COMPLETE);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Log.d(TAG, "Sent BROADCAST_INIT_COMPLETE");
            SharedPrefs.setUserPref(PREF_WORKOUT_SERVICE_STATE, WorkoutState.Initialized.toString());
        }
    }

    /**
     * Special speak method that takes a callback and avoid the OnUtteranceCompleted listener hassles.
     * @param text The text to speak
     * @param callback The method to call when the speech utterance completes.
     */
    @SuppressLint("NewApi")
    private void speak(final String text, final TextToSpeech.OnUtteranceCompletedListener callback) {
        // When audio is off or the engine is missing, no listener is set and the callback runs at
        // once on the calling thread.
        if(mTextToSpeech != null && SharedPrefs.enableAudio()) {
            // Older platform levels only have the completion listener; newer ones use the progress
            // listener. Either way the callback fires only for the utterance whose id equals this
            // text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                // The listener is replaced on each call, so only the most recent speak with a
                // callback is watched for completion.
                mTextToSpeech.setOnUtteranceCompletedListener(new TextToSpeech.OnUtteranceCompletedListener() {
                    @Override
                    public void onUtteranceCompleted(String s) {
                        if (s.equals(text)) {
                            callback.onUtteranceCompleted(null);
                        }
                    }
                });
            } else {
                mTextToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {
                    }

                    @Override
                    public void onDone(String s) {
                        if (s.equals(text)) {
                            callback.onUtteranceCompleted(null);
                        }
                    }

                    @Override
                    public void onError(String s) {
                    }
                });
            }

            HashMap<String, String> params = new HashMap<String, String>();
            // Using the text as the utterance id is what lets the listener match completion to
            // this call.
            params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, text);
            // QUEUE_ADD places the text after any speech already queued, so earlier instructions
            // finish first.
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, params);
        } else {
            callback.onUtteranceCompleted(null);
        }
    }

    private void speak(String text) {
        // Speaks without any completion tracking and does nothing when audio is off or the engine
        // is missing.
        if(mTextToSpeech != null && SharedPrefs.enableAudio()) {
            mTextToSpeech.speak(text, TextToSpeech.QUEUE_ADD, null);
        }
    }

    private void doStart(ScheduledWorkout workout, final String playbackLogFile, final int playbackRate) {
        Log.d(TAG, "WorkoutService start()");
        // Only one workout per service instance: a second start, a null workout or one with no
        // stages is logged and ignored, and the state is left as it was.
        if(mWorkout != null) {
            Log.e(TAG, "WorkoutService already running!");
        } else if(workout == null) {
            Log.e(TAG, "WorkoutService started with null workout");
        } else if(workout.stages().size() < 1) {
            Log.e(TAG, "No stages in workout!");
        } else {
            mWorkout = workout;
            mCurrentStage = mWorkout.stages().get(0);
            mCurrentStageComplete = false;
            mWorkoutStageIndex = 0;
            // Clears the per-run logs so that onLocationUpdate sees an empty log and treats the
            // next fix as the start of the run.
            mLocationLog.clear();
            mWorkoutEvents.clear();
            mPaused = false;
            mResuming = false;

            // The spoken form of the first stage's instruction, with stage variables filled in;
            // doStart does not broadcast the instruction to clients.
            String instructions = MeasureUtils.replaceStageVars(mCurrentStage.instructions(),
                    mCurrentStage, true);
            speak(instructions);

            // NOTE: this speech does not get processed until the current instruction is completed;
            // when it completes, the callback starts the location monitor.
            speak(getString(R.string.speak_start), new TextToSpeech.OnUtteranceCompletedListener() {
                public void onUtteranceCompleted(String arg) {
                    // Runs when the start phrase has been spoken, or at once when speech is
                    // unavailable; tracking, and with it the timer loop, begins only from here.
                    if(playbackLogFile != null) {
                        ArrayList<Location> playbackGpsLog = App.importGpsLog(playbackLogFile);
                        // An unreadable playback log is only logged; the monitor is not started
                        // for it, and the state below still says Running.
                        if(playbackGpsLog != null) {
                            Log.d(TAG, "Starting location monitor for playback");
                            mLocationMonitor.startPlayback(playbackGpsLog, playbackRate);
                        } else {
                            Log.e(TAG, "Log file could not be read: " + playbackLogFile);
                        }

                    } else {
                        Log.d(TAG, "Starting location monitor for GPS data");
                        mLocationMonitor.start();
                    }
                }
            });

            // Set right away, before the start phrase has finished and the monitor has started.
            SharedPrefs.setUserPref(PREF_WORKOUT_SERVICE_STATE, WorkoutState.Running.toString());
        }
    }

    private void doPause() {
        // Repeated pause commands are ignored while paused.
        if(!mPaused) {
            Log.d(TAG, "WorkoutService pause()");
            mPaused = true;
            // Clears any pending resume so that a pause straight after a resume does not tag a
            // later fix as resume.
            mResuming = false;
            mLocationMonitor.pause();
            speak(getString(R.string.speak_pause));
            // Tags the last logged fix, or a copy of it, as the pause point.
            annotateLastLoggedLocation(LOCATION_TAG_PAUSE);
        }
    }

    private void doResume() {
        // Resume only acts when paused; the next location update is tagged resume.
        if(mPaused) {
            Log.d(TAG, "WorkoutService resume()");
            mPaused = false;
            mResuming = true;
            mLocationMonitor.resume();
            speak(getString(R.string.speak_resume));
        }
    }

    private void doStop(boolean workoutCompleted) {
        Log.d(TAG, "WorkoutService stop()");
        mPaused = false;
        mResuming = false;

        // A stop with no started workout just shuts the service down without saving anything.
        if(mWorkout == null) {
            Log.d(TAG, "Workout was never started");
            terminateService();
        } else {
            mLocationMonitor.stop();
            // Removing the timer here means no further tick changes stages or events while the
            // result is being saved.
            mTimerHandler.removeCallbacks(mTimerRunnable);
            annotateLastLoggedLocation(LOCATION_TAG_END);

            CompletedWorkout completedWorkout = new CompletedWorkout(App.today(), mWorkout);
            // Totals come from the monitor's getMeters and getSeconds, while stage distances
            // during the run use getActualMeters.
            completedWorkout.totalDistance(mLocationMonitor.getMeters());
            completedWorkout.totalSeconds(mLocationMonitor.getSeconds());
            completedWorkout.resultHistory(mWorkoutEvents);
            completedWorkout.workoutPath(mLocationLog);
            completedWorkout.isPlayback(mLocationMonitor.isPlayback());
            // Other completed workouts keep whatever id the CompletedWorkout constructor gives
            // them.
            if(mWorkout.isRace()) {
                // A race keeps the id of the scheduled workout.
                completedWorkout.id(mWorkout.id());
            }

            // Attach a log of the raw data received during the workout.
            completedWorkout.gpsLog(mLocationMonitor.getLocationLog());

            // Save completed workout.
            CompletedWorkoutRepository repo = new CompletedWorkoutRepository();
            // The stored row's id is both saved to preferences and sent in the completion
            // broadcast.
            long completedWorkoutId = repo.storeCompletedWorkout(completedWorkout, CompletedWorkoutRepository.UploadState.NONE);

            // Save the ID to shared preferences so that it can be referenced later.
            SharedPrefs.setUserPref(PREF_COMPLETED_WORKOUT_ID, String.valueOf(completedWorkoutId));

            // Set status
            SharedPrefs.setUserPref(PREF_WORKOUT_SERVICE_STATE, WorkoutState.Stopped.toString());

            // Broadcast that the workout is completed.
            Intent intent = new Intent(BROADCAST_WORKOUT_COMPLETE);
            intent.putExtra(EXTRA_COMPLETED_WORKOUT_ID, completedWorkoutId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Give a final message, then terminate the service once it has been spoken.
            speak(workoutCompleted ? getString(R.string.speak_finished) : getString(R.string.speak_ended), new TextToSpeech.OnUtteranceCompletedListener() {
                @Override
                public void onUtteranceCompleted(String arg) {
                    // The service stays in the foreground until the final phrase has been spoken,
                    // then stops.
                    terminateService();
                }
            });
        }
    }

    private void terminateService() {
        Log.d(TAG, "terminateService()");
        // true removes the ongoing notification along with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    private void doSkip(boolean skipToNextInterval) {
        if(skipToNextInterval) {
            Log.d(TAG, "WorkoutService skip()");
        } else {
            Log.d(TAG, "WorkoutService advanceToNextInterval");
        }

        // Before a workout starts mCurrentStage is null, so a skip then does nothing.
        if(mCurrentStage != null) {
            if(skipToNextInterval) {
                // A user skip moves by the stage's own skipAhead count; auto-advance always moves
                // by one.
                mWorkoutStageIndex += mCurrentStage.skipAhead();
            } else {
                mWorkoutStageIndex++;
            }

            // Passing the last stage, by skip or by auto-advance, ends the workout as finished.
            if(mWorkoutStageIndex >= mWorkout.stages().size()) {
                Log.d(TAG, "Workout complete");
                doStop(true);
            } else {
                mCurrentStage = mWorkout.stages().get(mWorkoutStageIndex);
                mCurrentStageComplete = false;
                // The new stage's baselines are the monitor's current totals, so stage time and
                // distance restart at zero; the first split of the stage is timed from here.
                mStageStartSeconds = mLocationMonitor.getSeconds();
                mStageStartMeters = mLocationMonitor.getActualMeters();
                mSplitStartSeconds = mStageStartSeconds;
                mStageSplitCount = 0;

                // Call text to speech to give instruction
                String speakInstructions = MeasureUtils.replaceStageVars(mCurrentStage.instructions(),
                        mCurrentStage, true);
                speak(speakInstructions);
                // The same instruction rendered for display rather than speech, as the final
                // argument selects.
                String displayInstructions = MeasureUtils.replaceStageVars(mCurrentStage.instructions(),
                        mCurrentStage, false);

                Intent intent = new Intent(BROADCAST_RUN_UPDATE);
                intent.putExtra(EXTRA_UNITS, mCurrentStage.unitsType());
                // Zero values make clients show the new stage as fresh; this is the only broadcast
                // here that carries EXTRA_INSTRUCTION.
                intent.putExtra(EXTRA_TIME, 0.0);
                intent.putExtra(EXTRA_DISTANCE, 0.0);
                intent.putExtra(EXTRA_PACE, 0.0);
                intent.putExtra(EXTRA_INSTRUCTION, displayInstructions);

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    private void tickWorkout() {
        // Guards ticks that could arrive before a stage is set.
        if(mCurrentStage == null) {
            return;
        }

        // read values from location monitor
        double workoutSeconds = mLocationMonitor.getSeconds();
        // NOTE: the tracked meters are read but not used here; stage distance is based on
        // the sum of distances between gps updates.
        mLocationMonitor.getMeters();
        // EXTRA_PACE below carries this whole-workout pace from the monitor, not the stage pace
        // worked out below.
        double workoutPace = mLocationMonitor.getPace();

        // calculate stage values
        double stageSeconds = workoutSeconds - mStageStartSeconds;

        // The meters calculated for the stage must equal 0 or greater.
        double stageMeters = (mLocationMonitor.getActualMeters() - mStageStartMeters);
        // Clamped so stage distance never reads below zero, even if actual meters drop under the
        // stage baseline.
        if(stageMeters < 0) {
            stageMeters = 0;
        }

        double stagePace;
        // Seconds per 1000 meters, computed only past one meter to avoid dividing by zero or near
        // zero at the stage start; for example 300 s over 1000 m gives 300.
        if(stageMeters > 1) {
            stagePace = stageSeconds / stageMeters * 1000;
        } else {
            stagePace = 0;
        }

        // broadcast that the run values changed for activity
        Intent intent = new Intent(BROADCAST_RUN_UPDATE);
        // Sent on every unpaused tick, about ten times a second, with stage time and distance.
        intent.putExtra(EXTRA_UNITS, mCurrentStage.unitsType());
        intent.putExtra(EXTRA_TIME, stageSeconds);
        intent.putExtra(EXTRA_DISTANCE, stageMeters);
        intent.putExtra(EXTRA_PACE, workoutPace);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // Split progression is based on stage distance, so do not process it
        // if the stage has no split distance.
        if(mCurrentStage.splitDistance() > 0) {
            // Send split progress message
            double currentSplitStageCount = Math.floor(stageMeters / mCurrentStage.splitDistance());
            // Only one split is counted per tick, so crossing two boundaries between ticks is
            // reported over two consecutive ticks.
            if(currentSplitStageCount > mStageSplitCount) {
                // increment split count
                mStageSplitCount++;

                // Track variables for split
                double splitSeconds = workoutSeconds - mSplitStartSeconds;

                // Instead of using actual meters traveled (covered in a stage),
                // show calculated distance per split.
                double splitMeters = mCurrentStage.splitDistance();
                // With the nominal split distance, 120 s over a 400 m split gives 120 / 400 × 1000
                // = 300 seconds per 1000 m.
                double splitPace = splitSeconds / splitMeters * 1000;
                // The distance of all splits counted so far in this stage, for example 3 × 400 =
                // 1200 m.
                double totalSplitsMeters = mStageSplitCount * splitMeters;

                // log the split as a result event.
                if(mCurrentStage.trackSplits()) {
                    WorkoutEvent event = new WorkoutEvent(WorkoutEvent.EventType.SplitEvent);
                    event.units(mCurrentStage.unitsType());
                    event.time(splitSeconds);
                    event.distance(mCurrentStage.splitDistance());
                    event.pace(splitSeconds / mCurrentStage.splitDistance() * 1000);
                    // Unlike the split distance, the total is the measured actual meters from the
                    // monitor.
                    event.totalDistance(mLocationMonitor.getActualMeters());
                    event.targetPace(mCurrentStage.targetPace());
                    Log.i(TAG, "currentStage:" + mCurrentStage.toString());
                    mWorkoutEvents.add(event);

                    broadcastWorkoutEvent(event, mCurrentStage.targetPace());
                }

                // Handle message for split pace times...
                String splitMessage = "";
                SparseArray<String> splitPaceMessages = mCurrentStage.splitPaceMessages();
                // SparseArray keeps keys in ascending order, so the scan ends on the message with
                // the largest key not above splitSeconds; with keys 90 and 120 and a 100 s split
                // it picks the one at 90.
                for(int i = 0; i < splitPaceMessages.size(); i++) {
                    int splitPaceKey = splitPaceMessages.keyAt(i);
                    if(splitSeconds >= splitPaceKey) {
                        splitMessage = splitPaceMessages.get(splitPaceKey);
                    } else {
                        break;
                    }
                }

                // An empty message, when no key was low enough, means nothing is spoken for this
                // split.
                if(splitMessage.length() > 0) {
                    // The first split reports its own pace; later splits report the stage pace so
                    // far.
                    boolean isFirstSplit = (mStageSplitCount == 1);

                    String speakSplitMessage = MeasureUtils.replaceSplitMessageVars(
                            splitMessage,
                            mCurrentStage,
                            splitSeconds,
                            splitMeters,
                            totalSplitsMeters,
                            isFirstSplit ? splitPace : stagePace,
                            true
                    );

                    Log.d(TAG, "Split message speech: " + speakSplitMessage);
                    speak(speakSplitMessage);
                }

                // The next split is timed from this tick.
                mSplitStartSeconds = workoutSeconds;
            }
        }

        // check to see if the interval distance or time limit has been met.
        boolean stageTimeCompleted = mCurrentStage.limitType() == MeasureUtils.Type.Time && mCurrentStage.limitValue() <= stageSeconds;
        boolean stageDistanceCompleted = mCurrentStage.limitType() == MeasureUtils.Type.Distance && mCurrentStage.limitValue() <= stageMeters;
        // Both checks compare the stage limit to measured stage values; the completion flag makes
        // this block run once per stage.
        if(!mCurrentStageComplete && (stageTimeCompleted || stageDistanceCompleted)) {
            mCurrentStageComplete = true;

            // For interval results and interval messages, report the stage limit itself
            // rather than the value measured when the limit was passed.
            double displaySeconds = stageSeconds;
            double displayMeters = stageMeters;
            // For example, a 1600 m limit passed at 1603.2 m is reported as 1600, and a time limit
            // is reported as the limit seconds.
            if(mCurrentStage.limitType() == MeasureUtils.Type.Time) {
                displaySeconds = mCurrentStage.limitValue();
            } else if(mCurrentStage.limitType() == MeasureUtils.Type.Distance) {
                displayMeters = mCurrentStage.limitValue();
            }

            // Handle interval result tracking
            if(mCurrentStage.trackIntervals()) {
                WorkoutEvent event = new WorkoutEvent(WorkoutEvent.EventType.IntervalEvent);
                event.units(mCurrentStage.unitsType());
                event.time(displaySeconds);
                event.distance(displayMeters);
                // The pace is the measured stage pace, not one derived from the reported limit
                // values.
                event.pace(stagePace);
                event.targetPace(mCurrentStage.targetPace());
                mWorkoutEvents.add(event);

                broadcastWorkoutEvent(event, mCurrentStage.targetPace());
            }

            // Handle message for interval times...
            String intervalMessage = "";
            SparseArray<String> intervalTimeMessages = mCurrentStage.intervalTimeMessages();
            // Same ascending scan as for splits, keyed by measured stage seconds; the message with
            // the largest key not above them is chosen.
            for(int i = 0; i < intervalTimeMessages.size(); i++) {
                int intervalTimeKey = intervalTimeMessages.keyAt(i);
                if(stageSeconds >= intervalTimeKey) {
                    intervalMessage = intervalTimeMessages.get(intervalTimeKey);
                } else {
                    break;
                }
            }

            if(intervalMessage.length() > 0) {
                String speakIntervalMessage = MeasureUtils.replaceIntervalMessageVars(
                        intervalMessage,
                        mCurrentStage,
                        displaySeconds,
                        displayMeters,
                        true
                );

                Log.d(TAG, "Interval message speech: " + speakIntervalMessage);
                speak(speakIntervalMessage);
            }

            // Handle auto-advance
            if(mCurrentStage.autoAdvance()) {
                // doSkip(false) moves to the next stage, resets the baselines and the completion
                // flag, or stops the workout if this was the last stage.
                doSkip(false);
            }
        }
    }

    /**
     * Mark the last location logged as the specified event.
     * @param locationTag The location tag
     */
    private void annotateLastLoggedLocation(String locationTag) {
        // An empty log means there is no location to tag, so nothing is added.
        int lastIndex = mLocationLog.size() - 1;
        if(lastIndex >= 0) {
            Location lastLocation = mLocationLog.get(lastIndex);
            String lastAnnotation = App.getLocationAnnotation(lastLocation);
            // A plain gps fix is retagged in place; a fix that already has a tag such as start or
            // resume is kept as it is and a tagged copy is appended, so no tag is lost. For
            // example, pausing before a second fix arrives appends a pause copy of the start fix.
            if(lastAnnotation.equals(LOCATION_TAG_GPS)) {
                App.setLocationAnnotation(lastLocation, locationTag);
                mLocationLog.set(lastIndex, lastLocation);
            } else {
                Location duplicateLocation = new Location(lastLocation);
                App.setLocationAnnotation(duplicateLocation, locationTag);
                mLocationLog.add(duplicateLocation);
            }
        }
    }

    /**
     * Clients get both the event and the stage's target pace in one broadcast.
     */
    private void broadcastWorkoutEvent(WorkoutEvent workoutEvent, double targetPace) {
        Intent intent = new Intent(BROADCAST_WORKOUT_EVENT);
        intent.putExtra(EXTRA_WORKOUT_EVENT, workoutEvent);
        intent.putExtra(EXTRA_TARGET_PACE, targetPace);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /*
        End Internal implementation.
        These helper methods are used by an activity to communicate with the service.
     */

    public static void registerBroadcastReceiver(BroadcastReceiver receiver) {
        // One filter covers all five service broadcasts, so a client gets every kind through the
        // same receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BROADCAST_INIT_COMPLETE);
        intentFilter.addAction(BROADCAST_GPS_QUALITY);
        intentFilter.addAction(BROADCAST_RUN_UPDATE);
        intentFilter.addAction(BROADCAST_WORKOUT_EVENT);
        intentFilter.addAction(BROADCAST_WORKOUT_COMPLETE);

        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(receiver, intentFilter);
    }

    public static void unregisterBroadcastReceiver(BroadcastReceiver receiver) {
        // Must be given the same receiver instance that was registered.
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(receiver);
    }

    /**
     * Starts the service, whose onCreate does the setup; clients learn it is ready from
     * BROADCAST_INIT_COMPLETE.
     */
    public static void init() {
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Init);
        App.getContext().startService(workoutIntent);
    }

    public static void start(ScheduledWorkout workout) {
        // Each helper delivers its command by startService, so the service is created first if it
        // is not running.
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Start);
        workoutIntent.putExtra(EXTRA_WORKOUT, workout);
        App.getContext().startService(workoutIntent);
    }

    /**
     * Start a test workout based on a GPS log.
     * @param playbackLogFile File to read log data from. If null, this is the same
     *                        as calling the start(ScheduledWorkout) method.
     * @param playbackRate The multiplier for the playback speed, where 1 is normal speed, 2
     *                     is 2x speed, 10 is 10x speed, etc.
     */
    public static void start(ScheduledWorkout workout, String playbackLogFile, int playbackRate) {
        // A null playback log file makes doStart use live GPS, the same as the one-argument start.
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Start);
        workoutIntent.putExtra(EXTRA_WORKOUT, workout);
        workoutIntent.putExtra(EXTRA_PLAYBACK_LOG_FILE, playbackLogFile);
        workoutIntent.putExtra(EXTRA_PLAYBACK_RATE, playbackRate);
        App.getContext().startService(workoutIntent);
    }

    public static void pause() {
        // Pause, resume, stop and skip carry no data; the service acts on whatever workout it
        // holds.
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Pause);
        App.getContext().startService(workoutIntent);
    }

    public static void resume() {
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Resume);
        App.getContext().startService(workoutIntent);
    }

    public static void stop() {
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Stop);
        App.getContext().startService(workoutIntent);
    }

    public static void skip() {
        Intent workoutIntent = new Intent(App.getContext(), WorkoutService.class);
        workoutIntent.putExtra(EXTRA_WORKOUT_COMMAND, WorkoutCommand.Skip);
        App.getContext().startService(workoutIntent);
    }

    public static WorkoutState getServiceState() {
        // Reads the saved state, Stopped when none is stored; valueOf throws if the stored text is
        // not one of the WorkoutState names.
        String state = SharedPrefs.getUserPref(PREF_WORKOUT_SERVICE_STATE, WorkoutState.Stopped.toString());
        return WorkoutState.valueOf(state);
    }

    public static long getCompletedWorkoutId() {
        // Parsed in base 10; 0 comes back when no id is stored or after clearCompletedWorkout.
        String completedWorkoutId = SharedPrefs.getUserPref(PREF_COMPLETED_WORKOUT_ID, "0");
        return Long.parseLong(completedWorkoutId, 10);
    }

    public static void clearCompletedWorkout() {
        // Resets to "0", the same value getCompletedWorkoutId returns when nothing was saved.
        SharedPrefs.setUserPref(PREF_COMPLETED_WORKOUT_ID, "0");
    }
}
