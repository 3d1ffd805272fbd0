/*
 * Runs one workout session screen. It gets the fine-location permission, asks WorkoutService to
 * initialize and then start the workout, and mirrors the service's broadcasts into text views, a
 * button bar and an event list fragment. Control flows from onCreate (permission, then
 * WorkoutService.init) to the init-complete broadcast, which calls startWorkout. Run updates then
 * mark the session running and refresh the stats, and the completion broadcast uploads the
 * finished workout and moves on to the summary or the main screen. Three flags, mInitialized,
 * mRunning and mPaused, hold this screen's view of the service state and decide which controls
 * updateUI shows; they survive re-creation and are then re-synced with
 * WorkoutService.getServiceState().
 */
package com.melvato.movecoachlib.ui;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.WorkoutService;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.Stage;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.model.WorkoutEvent;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.UploadWorkout;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.ui.today.PPWorkoutEventListFragment;
import com.melvato.movecoachlib.ui.workoutSummary.WorkoutSummaryActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.LocationMonitor;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.MeasureUtils;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Implements the permission callback so that the result of requestPermissions with PERMISSION_REQ
 * arrives in onRequestPermissionsResult.
 */
public class RunActivity extends AppCompatActivity
    implements ActivityCompat.OnRequestPermissionsResultCallback {

  private static final String TAG = "RunActivity";

  /**
   * Key under which startActivity(Activity, ScheduledWorkout) stores the workout; onCreate reads
   * it only when there is no saved state.
   */
  private static final String EXTRA_WORKOUT = "EXTRA_WORKOUT";

  /**
   * Each STATE_ key is written in onSaveInstanceState and read back in onCreate, so a newly saved
   * value needs an entry on both sides.
   */
  private static final String STATE_WORKOUT = "STATE_WORKOUT";
  private static final String STATE_INITIALIZED = "STATE_INITIALIZED";
  private static final String STATE_RUNNING = "STATE_RUNNING";
  private static final String STATE_PAUSED = "STATE_PAUSED";
  private static final String STATE_TITLE_TEXT = "STATE_TITLE_TEXT";
  private static final String STATE_DISTANCE_TEXT = "STATE_DISTANCE_TEXT";
  private static final String STATE_DISTANCE_UNITS_TEXT = "STATE_DISTANCE_UNITS_TEXT";
  private static final String STATE_TIME_TEXT = "STATE_TIME_TEXT";
  private static final String STATE_PACE_TEXT = "STATE_PACE_TEXT";
  private static final String STATE_INSTRUCTION_TEXT = "STATE_INSTRUCTION_TEXT";

  /**
   * Request code checked in onRequestPermissionsResult; a result with any other code is handled
   * like a denial.
   */
  private static final int PERMISSION_REQ = 1;

  // Debug
  private static final boolean DEBUG_PLAYBACK_MODE = false;
  private static final boolean DEBUG_WORKOUT_MODE = false;
  private static final int DEBUG_PLAYBACK_TIME_RATE_MULTIPLIER = 15;
  private static final String DEBUG_PLAYBACK_FILENAME = "GpsLog_20140619_145708.json";
  private static final String DEBUG_WORKOUT_FILENAME = "SampleWorkout.json";
  /**
   * Set once the service reports that initialization is complete; while false, updateUI shows only
   * the loading view.
   */
  private boolean mInitialized = false;
  /**
   * Becomes true on the first run-update broadcast, not when WorkoutService.start is called, so
   * startWorkout's guard lets start be called again until that first update arrives.
   */
  private boolean mRunning = false;
  private boolean mPaused = false;
  /**
   * Never null after onCreate on the new-instance path, because a free workout is substituted when
   * no workout was passed; on re-creation it comes from the saved bundle.
   */
  ScheduledWorkout mWorkout = null;

  /**
   * Holds the upload subscription so that onDestroy can clear it and the result callbacks do not
   * run against a destroyed activity.
   */
  private CompositeSubscription subscription = new CompositeSubscription();
  private UploadWorkout uploadWorkout = new UploadWorkout();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_run);

    // Without a stored user the activity finishes at once, and none of the setup below runs,
    // including receiver registration.
    UserProfile user = SharedPrefs.getUser();
    if (user == null) {
      finish();
    } else {
      // Keep screen on while running workout
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      App.setStatusBarColor(this);

      mTitleText = (TextView) findViewById(R.id.title_text);
      mDistanceText = (TextView) findViewById(R.id.distance_text);
      mDistanceUnitsText = (TextView) findViewById(R.id.distance_units_text);
      mTimeText = (TextView) findViewById(R.id.time_text);
      mPaceText = (TextView) findViewById(R.id.pace_text);
      mInstructionText = (TextView) findViewById(R.id.instruction_text);
      mStartButton = (Button) findViewById(R.id.start_button);
      mPauseButton = (Button) findViewById(R.id.pause_button);
      mResumeButton = (Button) findViewById(R.id.resume_button);
      mSkipButton = (Button) findViewById(R.id.skip_button);
      mStopButton = (Button) findViewById(R.id.stop_button);
      mLoadingView = findViewById(R.id.acquiring_gps);

      FontManager.setTypeface(mTitleText, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mInstructionText, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(mDistanceText, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mDistanceUnitsText, FontManager.OPENSANS_REGULAR);
      FontManager.setTypeface(findViewById(R.id.time_icon), FontManager.FONTAWESOME);
      FontManager.setTypeface(findViewById(R.id.pace_icon), FontManager.FONTAWESOME);
      FontManager.setTypeface(mTimeText, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(mPaceText, FontManager.OPENSANS_SEMIBOLD);
      FontManager.setTypeface(mStartButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mPauseButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mResumeButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mSkipButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mStopButton, FontManager.OPENSANS_BOLD);
      FontManager.setTypeface(mLoadingView, FontManager.OPENSANS_SEMIBOLD);

      // After re-creation the fragment manager has already restored the list fragment, so it is
      // reused; a new one is added only on first launch.
      mEventList = (PPWorkoutEventListFragment) getSupportFragmentManager().findFragmentById(R.id.event_list_container);
      if (mEventList == null) {
        mEventList = new PPWorkoutEventListFragment();
        getSupportFragmentManager().beginTransaction()
            .add(R.id.event_list_container, mEventList)
            .commitAllowingStateLoss();
      }

      if (savedInstanceState != null) {
        // The activity has been re-created - restore previous state
        mWorkout = savedInstanceState.getParcelable(STATE_WORKOUT);
        mInitialized = savedInstanceState.getBoolean(STATE_INITIALIZED);
        mRunning = savedInstanceState.getBoolean(STATE_RUNNING);
        mPaused = savedInstanceState.getBoolean(STATE_PAUSED);
        mTitleText.setText(savedInstanceState.getString(STATE_TITLE_TEXT));
        mDistanceText.setText(savedInstanceState.getString(STATE_DISTANCE_TEXT));
        mDistanceUnitsText.setText(savedInstanceState.getString(STATE_DISTANCE_UNITS_TEXT));
        mTimeText.setText(savedInstanceState.getString(STATE_TIME_TEXT));
        mPaceText.setText(savedInstanceState.getString(STATE_PACE_TEXT));
        mInstructionText.setText(savedInstanceState.getString(STATE_INSTRUCTION_TEXT));

        // Sync with the current workout service state
        WorkoutService.WorkoutState state = WorkoutService.getServiceState();
        // The saved flags can be stale because the service keeps running while the activity is
        // gone, so the live service state overrides them. Initialized starts the workout
        // immediately, since the init-complete broadcast may have been missed. mPaused is taken
        // from the bundle in every branch except the Stopped branch with a pending id.
        switch (state) {
          case Started:
            mInitialized = false;
            mRunning = false;
            break;
          case Initialized:
            mInitialized = true;
            mRunning = false;
            startWorkout();  // start the workout when re-created after init completes
            break;
          case Running:
            mInitialized = true;
            mRunning = true;
            break;
          case Stopped:
            // A non-zero id means a completed workout that no screen has handled yet;
            // onWorkoutComplete clears it afterwards, so a later re-creation lands in the else
            // branch.
            long workoutId = WorkoutService.getCompletedWorkoutId();
            if (workoutId != 0) {
              mInitialized = true;
              mRunning = false;
              mPaused = false;
              onWorkoutComplete(workoutId);
            } else {
              mInitialized = false;
              mRunning = false;
            }
            break;
        }

        // Runs after the switch so that the buttons reflect the synced flags rather than the saved
        // ones.
        updateUI();
      } else {
        // Create new instance
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
          mWorkout = extras.getParcelable(EXTRA_WORKOUT);
        }

        if (mWorkout == null) {
          // use a "free workout" template
          mWorkout = ScheduledWorkout.createFreeWorkout(user.athleteType);
        }

        String units;
        // Initial units label only; updateDisplay later replaces it with the unit token from the
        // formatted distance.
        if (user.useMetric()) {
          units = getString(R.string.meters);
        } else {
          units = getString(R.string.miles);
        }
        mDistanceUnitsText.setText(units);

        mTitleText.setText(mWorkout.workoutTypeName());
        String instructions = mWorkout.displayDetails();
        // When the workout has stages, the first stage's instructions, with its variables
        // substituted, replace the workout's general details. If the resulting text is empty, the
        // instruction view is hidden rather than left blank.
        if (mWorkout.stages().size()>0) {
          Stage firstStage = mWorkout.stages().get(0);
          instructions = MeasureUtils.replaceStageVars(firstStage.instructions(), firstStage, false);
        }
        if (instructions.length() > 0) {
          mInstructionText.setText(instructions);
        } else {
          mInstructionText.setVisibility(View.GONE);
        }
        updateUI();

        // Permission flow: if a rationale is needed, show it and request on dismiss; otherwise
        // request directly. Both paths end in onRequestPermissionsResult, which calls
        // WorkoutService.init. When permission is already held, init runs here. Either way, the
        // init-complete broadcast is what starts the workout.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

          if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            String msg = getString(R.string.gps_permission_rationale);
            String title = getString(R.string.gps_permission_rationale_title);
            App.displayAlertDialog(this, msg, title, new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                ActivityCompat.requestPermissions(RunActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQ);
              }
            });
          } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQ);
          }
        } else {
          // permission granted, kick off initialization
          WorkoutService.init();
        }
      }

      // register to receive broadcasts from the workout service
      WorkoutService.registerBroadcastReceiver(mWorkoutServiceReceiver);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    // save instance state, in case the activity needs to be re-created
    super.onSaveInstanceState(savedInstanceState);
    // Besides the flags, the visible texts are saved so that the screen can show the last stats
    // before the next broadcast arrives.
    savedInstanceState.putParcelable(STATE_WORKOUT, mWorkout);
    savedInstanceState.putBoolean(STATE_INITIALIZED, mInitialized);
    savedInstanceState.putBoolean(STATE_RUNNING, mRunning);
    savedInstanceState.putBoolean(STATE_PAUSED, mPaused);
    savedInstanceState.putString(STATE_TITLE_TEXT, mTitleText.getText().toString());
    savedInstanceState.putString(STATE_DISTANCE_TEXT, mDistanceText.getText().toString());
    savedInstanceState.putString(STATE_DISTANCE_UNITS_TEXT, mDistanceUnitsText.getText().toString());
    savedInstanceState.putString(STATE_TIME_TEXT, mTimeText.getText().toString());
    savedInstanceState.putString(STATE_PACE_TEXT, mPaceText.getText().toString());
    savedInstanceState.putString(STATE_INSTRUCTION_TEXT, mInstructionText.getText().toString());
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // unregister the broadcast receiver
    WorkoutService.unregisterBroadcastReceiver(mWorkoutServiceReceiver);

    // Drops a pending upload so that its callbacks cannot start activities or call finish after
    // destruction.
    subscription.clear();
  }

  @Override
  public void onBackPressed() {
    // Back acts like the stop button: it cancels without asking before the first run update, and
    // it asks for confirmation while running.
    this.onStopButton(null);
  }

  /**
   * Called from the start button, the init-complete broadcast and the Initialized restore case.
   * updateUI here already swaps the loading view for the pause button, because mInitialized is
   * true by then.
   */
  private void startWorkout() {
    if (!mRunning) {
      WorkoutService.start(mWorkout);
      updateUI();
    }
  }

  public void onStartButton(View v) {
    startWorkout();
  }

  public void onStopButton(View v) {
    // Not running covers both "still initializing" and "initialized but no run update yet": the
    // service is stopped and the user returns to the main screen. While running, confirming only
    // stops the service; the activity stays open until the completion broadcast reaches
    // onWorkoutComplete, which finishes it.
    if (!mRunning) {
      // Best to just cancel the workout if not started yet
      WorkoutService.stop();
      startMainActivity(this);
      finish(); // close this activity
    } else {
      // Ensure user intends to end workout
      PromptDialogFragment prompt = PromptDialogFragment.newInstance(0, null,
          getString(R.string.end_workout_prompt),
          getString(R.string.end_workout_yes),
          getString(R.string.end_workout_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
              WorkoutService.stop();
              mRunning = false;
            }
          }, null);
      // This dialog is shown through the platform fragment manager, not the support one that hosts
      // the event list.
      prompt.show(getFragmentManager(), "stop_dialog_tag");
    }
  }

  public void onPauseButton(View v) {
    // The flag guard makes repeated taps harmless; only the first tap pauses the service and
    // switches the buttons to resume, stop and skip.
    if (!mPaused) {
      WorkoutService.pause();
      mPaused = true;
      updateUI();
    }
  }

  public void onResumeButton(View v) {
    // Only resumes when paused, so a stray call cannot send the service a resume it does not
    // expect.
    if (mPaused) {
      WorkoutService.resume();
      mPaused = false;
      updateUI();
    }
  }

  /**
   * Skip does nothing unless the session is running; updateUI shows its button only while paused
   * and only for workouts with more than one stage.
   */
  public void onSkipButton(View v) {
    if (mRunning) {
      WorkoutService.skip();
    }
  }

  /**
   * Pauses a running workout so that it does not keep timing without location, then offers to open
   * the location settings. The dialog is added with commitAllowingStateLoss because the GPS
   * broadcast can arrive after the activity state has been saved.
   */
  private void onGpsDisabled() {
    if (mRunning) {
      // Pause the workout
      onPauseButton(null);
    }

    // Prompt user to enable GPS
    PromptDialogFragment prompt = PromptDialogFragment.newInstance(0, null,
        getString(R.string.gps_alert_message),
        getString(R.string.yes_button),
        getString(R.string.no_button),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int id) {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
          }
        }, null);
    getFragmentManager().beginTransaction().add(prompt, "gps_dialog_tag").commitAllowingStateLoss();
  }

  /**
   * Loads the completed workout, uploads it on the io scheduler and handles the result on the main
   * thread. A non-null result opens the summary with that string; null or an error returns to the
   * main screen. Every path clears the service's completed id, so a later re-creation does not
   * repeat this, and then finishes.
   */
  private void onWorkoutComplete(long completedWorkoutId) {

    // Get the workout from the DB
    CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
    CompletedWorkout completedWorkout = completedWorkoutRepository.getCompletedWorkout(completedWorkoutId);
    subscription.add(uploadWorkout.execute(completedWorkout)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Action1<String>() {
          @Override
          public void call(String result) {
            // Go to workout summary
            if (result!=null) {
              WorkoutSummaryActivity.startWorkoutSummary(RunActivity.this, String.valueOf(result),
                  true, true);
            } else {
              startMainActivity(RunActivity.this);
            }
            WorkoutService.clearCompletedWorkout();
            finish();
          }
        }, new Action1<Throwable>() {
          @Override
          public void call(Throwable throwable) {
            if (throwable!=null) {
              throwable.printStackTrace();
            }
            startMainActivity(RunActivity.this);
            WorkoutService.clearCompletedWorkout();
            finish();
          }
        }));
  }

  /**
   * The formatted distance is split on whitespace, and both views are updated only when exactly
   * two tokens result. For example, "3.2 miles" becomes "3.2" and "miles"; any other token count
   * leaves both distance views unchanged.
   */
  private void updateDisplay(double workoutTime, double distance, double pace, MeasureUtils.Units measureUnits) {
    String[] dist = MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Distance, measureUnits, MeasureUtils.Format.Long, MeasureUtils.Format.Long, false, distance).split("\\s+");
    if (dist.length==2) {
      mDistanceText.setText(dist[0]);
      mDistanceUnitsText.setText(dist[1]);
    }

    mTimeText.setText(MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Time, measureUnits, workoutTime, false));
    mPaceText.setText(MeasureUtils.stringWithMeasureType(MeasureUtils.Type.Pace, measureUnits, MeasureUtils.Format.None, MeasureUtils.Format.Short, false, pace));
  }

  /**
   * Everything is hidden first, then one set is shown: the loading view before init, resume and
   * stop (plus skip for multi-stage workouts) while paused, and otherwise only pause. The start
   * button is never made visible here, so stop is reachable while unpaused only through back.
   */
  private void updateUI() {
    mLoadingView.setVisibility(View.GONE);
    mStartButton.setVisibility(View.GONE);
    mPauseButton.setVisibility(View.GONE);
    mResumeButton.setVisibility(View.GONE);
    mSkipButton.setVisibility(View.GONE);
    mStopButton.setVisibility(View.GONE);

    if (!mInitialized) {
      mLoadingView.setVisibility(View.VISIBLE);
    } else if (mPaused) {
      mResumeButton.setVisibility(View.VISIBLE);
      mStopButton.setVisibility(View.VISIBLE);
      if (mWorkout.stages().size()>1) {
        mSkipButton.setVisibility(View.VISIBLE);
      }
    } else {
      mPauseButton.setVisibility(View.VISIBLE);
    }
  }

  private void processWorkoutEvent(WorkoutEvent event, double targetPace) {
    // Inserting at index 0 puts the newest event at the top of the list.
    mEventList.insertWorkoutEvent(0, event, targetPace);
  }

  /**
   * View references bound in onCreate; they stay null when onCreate finishes early because there
   * is no user.
   */
  TextView mTitleText;
  TextView mDistanceText;
  TextView mDistanceUnitsText;
  TextView mTimeText;
  TextView mPaceText;
  TextView mInstructionText;
  Button mStartButton, mPauseButton, mResumeButton, mSkipButton, mStopButton;
  View mLoadingView;
  PPWorkoutEventListFragment mEventList;

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Permission counts as granted only for this request code with a non-empty result whose first
    // entry is granted; an empty result, as from a cancelled request, is treated as a denial and
    // leaves the screen.
    if (requestCode == PERMISSION_REQ && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
      WorkoutService.init();
    } else {
      // permission denied
      startMainActivity(this);
      finish();
    }
  }

  /**
   * Dispatches the service's broadcasts by action. Init complete starts the workout, run updates
   * refresh the stats, workout events go to the list, completion triggers the upload, and a
   * disabled GPS pauses the workout and prompts the user.
   */
  private final BroadcastReceiver mWorkoutServiceReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (intent.getAction().equals("com.brierwoodapps.BROADCAST_INIT_COMPLETE")) {
        Log.d(TAG, "Received BROADCAST_INIT_COMPLETE");
        mInitialized = true;
        startWorkout();
      } else if (intent.getAction().equals("com.brierwoodapps.BROADCAST_RUN_UPDATE")) {
        // mark the workout as running when we receive the first run update
        if (!mRunning) {
          // The first run update is the signal that the service is actually running; later updates
          // skip the button refresh.
          mRunning = true;
          updateUI();  // switch the UI when the first update is received
        }

        // extract the update
        double time = intent.getDoubleExtra("EXTRA_TIMER", 0);
        double distance = intent.getDoubleExtra("EXTRA_DISTANCE", 0);
        double pace = intent.getDoubleExtra("EXTRA_PACE", 0);
        MeasureUtils.Units units = (MeasureUtils.Units) intent.getSerializableExtra("EXTRA_UNITS");

        // update the display
        updateDisplay(time, distance, pace, units);

        String instruction = intent.getStringExtra("EXTRA_INSTRUCTION");
        if (instruction != null) {
          mInstructionText.setText(instruction);
        }

      } else if (intent.getAction().equals("com.brierwoodapps.BROADCAST_WORKOUT_EVENT")) {
        // extract the workout event
        WorkoutEvent event = intent.getParcelableExtra("EXTRA_WORKOUT_EVENT");
        // The target pace defaults to 0 when the service sends none and is passed to the list with
        // the event.
        double targetPace = intent.getDoubleExtra("EXTRA_TARGET_PACE", 0);
        processWorkoutEvent(event, targetPace);

      } else if (intent.getAction().equals("com.brierwoodapps.BROADCAST_WORKOUT_COMPLETE")) {
        // extract the workout id
        long completedWorkoutId = intent.getLongExtra("EXTRA_COMPLETED_WORKOUT_ID", 0);
        Log.i(TAG, "workout id from broadcast: " + completedWorkoutId);

        // update the display using the final stats from the database
        CompletedWorkoutRepository completedWorkoutRepository = new CompletedWorkoutRepository();
        CompletedWorkout completedWorkout = completedWorkoutRepository.getCompletedWorkout(completedWorkoutId);
        // Final totals come from the stored record rather than the last run update and are
        // formatted with default units; if the lookup returns null, the last displayed values
        // remain.
        if (completedWorkout != null) {
          double time = completedWorkout.totalSeconds();
          double distance = completedWorkout.totalDistance();
          double pace = completedWorkout.totalPace();
          updateDisplay(time, distance, pace, MeasureUtils.Units.Default);
        }

        // Clearing mRunning before the upload means that back or stop during the upload cancels
        // without a prompt, going to the main screen.
        mRunning = false;
        updateUI();

        onWorkoutComplete(completedWorkoutId);
      } else if (intent.getAction().equals("com.brierwoodapps.BROADCAST_GPS_QUALITY")) {
        LocationMonitor.LocationAccuracy gpsQuality =
            (LocationMonitor.LocationAccuracy) intent.getSerializableExtra("EXTRA_GPS_QUALITY");

        if (gpsQuality!=null) {
          Log.d(TAG, "GPS quality update received from workout service: " + gpsQuality);
          // Only the Disabled quality triggers a reaction; other accuracy levels are just logged.
          if (gpsQuality == LocationMonitor.LocationAccuracy.Disabled) {
            onGpsDisabled();
          }
        }
      }
    }
  };

  ////////////////////////
  // Static Methods
  ////////////////////////
  public static void startActivity(Activity activity, ScheduledWorkout workout) {
    // Entry point for launching a session; the workout travels as a parcelable extra that onCreate
    // reads only on first creation.
    Intent intent = new Intent(activity, RunActivity.class);
    intent.putExtra(EXTRA_WORKOUT, workout);
    activity.startActivity(intent);
  }


  public static void startMainActivity(Activity activity) {
    // With CLEAR_TOP, an existing main activity in the task has the activities above it removed;
    // callers here still call finish on this activity themselves.
    activity.startActivity(new Intent(activity, PPMainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
  }
}
