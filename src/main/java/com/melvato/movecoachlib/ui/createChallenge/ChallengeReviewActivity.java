/*
 * Shows a read-only summary of a challenge being built, reading the allowed options from the
 * shared spec singleton and the user's choices from the shared setup singleton. Each summary row
 * opens its matching edit screen. The Create button uploads the setup on an IO thread and handles
 * the result on the main thread. Success leads back to the main screen, either at once or from
 * onResume if the screen was paused. The two flags that drive this survive recreation through the
 * saved-instance bundle, and onDestroy cancels any pending upload.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.repository.UploadChallenge;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class ChallengeReviewActivity extends AppCompatActivity {

    private static final String TAG = ChallengeReviewActivity.class.getSimpleName();
    /**
     * Bundle keys for the two flags, so a recreated instance can still finish a pending
     * post-upload navigation.
     */
    private static final String KEY_RESUMED = "key_resumed";
    private static final String KEY_SUCCESSFUL_UPLOAD = "key_successful_upload";

    private Button createButton;

    /**
     * Shared across the creation screens; the spec lists the valid challenge types, goal types and
     * workout types that the setup ids are matched against.
     */
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSpec challengeSpec;

    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();
    private ChallengeSetup challengeSetup;

    private UploadChallenge uploadChallenge = new UploadChallenge();
    /**
     * Kept so onDestroy can cancel an upload that is still running.
     */
    private Subscription uploadSubscription;

    /**
     * True only between onResume and onPause; the success callback navigates immediately only when
     * this is set.
     */
    private boolean activityResumed;
    /**
     * Set when an upload succeeds; onResume checks it to finish the flow if the success arrived
     * while the screen was paused.
     */
    private boolean successfulUpload;

    private TextView title;
    private TextView name;
    private TextView type;
    private TextView goal;
    private TextView activity;
    private TextView startDate;
    private TextView endDate;
    private View endDateSeparator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_review_challenge);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        // Restores the flags before any view work, so a recreated screen can still perform the
        // deferred navigation in onResume.
        if(savedInstanceState != null){
            activityResumed = savedInstanceState.getBoolean(KEY_RESUMED);
            successfulUpload = savedInstanceState.getBoolean(KEY_SUCCESSFUL_UPLOAD);
        }

        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        challengeSpec = challengeSpecSingleton.getChallengeSpec();
        // Without a spec, the setup ids cannot be turned into names, so the half-built setup is
        // dropped and the user returns to the main screen; the return skips everything below that
        // would dereference the spec.
        if(challengeSpec == null){
            Log.e(TAG, "ChallengeSpec singleton was null! Aborting challenge creation!");
            challengeSetupSingleton.setChallengeSetup(null);
            PPMainActivity.startActivityAndClearTop(this);
            finish();
            return;
        }
        challengeSetup = challengeSetupSingleton.getChallengeSetup();

        createButton = (Button  )findViewById(R.id.create_button);

        title = (TextView)findViewById(R.id.title);
        FontManager.setTypeface(title,FontManager.OPENSANS_BOLD);

        name = (TextView)findViewById(R.id.name);
        type = (TextView)findViewById(R.id.challenge_type);
        goal = (TextView)findViewById(R.id.goal_type);
        activity = (TextView)findViewById(R.id.activity_type);
        startDate = (TextView)findViewById(R.id.start_date);
        endDate = (TextView)findViewById(R.id.end_date);
        endDateSeparator = findViewById(R.id.end_date_separator);

        FontManager.setTypeface(name,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(type,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(goal,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(activity,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(startDate,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(endDate,FontManager.OPENSANS_REGULAR);

        name.setText(challengeSetup.getName());
        // Ids are compared ignoring case, so a setup type id of "RUN" matches a spec type with id
        // "run"; only the matching type fills the type, activity and goal rows.
        for(ChallengeSpec.Type t: challengeSpec.types){
            if(t.id.equalsIgnoreCase(challengeSetup.getTypeId())){
                type.setText(t.name);

                // Builds a comma-separated list in spec order, not selection order; with spec
                // workout types A,B and allowed ids B,A the text becomes "A, B". An allowed id
                // that appears twice appends its name twice.
                for(ChallengeSpec.Type.WorkoutType w: t.workoutTypes) {
                    for (String allowedWorkoutTypeId : challengeSetup.getAllowedWorkoutTypeIds()) {
                        if(allowedWorkoutTypeId.equalsIgnoreCase(w.id)) {
                            activity.setText(activity.getText().toString().isEmpty() ? w.name : activity.getText() + ", " + w.name);
                        }
                    }
                }

                // The line count is only known after layout, so the check runs in a layout
                // listener; when the activity list wraps past one line it gets 16dp top and bottom
                // margins.
                activity.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if(activity.getLineCount() > 1){
                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) activity.getLayoutParams();
                            // Converts 16dp to pixels using the screen density; at density 2.0
                            // this yields 32px, which is then truncated to an int.
                            float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                    16, getResources().getDisplayMetrics());
                            params.setMargins(0, (int)px, 0, (int)px);
                            activity.setLayoutParams(params);
                        }
                    }
                });

                // Exactly one branch applies for the matching goal. With a distance unit and a
                // required amount the text is "<amount> <unit> Goal", with the amount printed
                // unconverted. With no distance unit it is the amount truncated to an int plus the
                // goal name, so 10.7 gives "10 <name> Goal". With no amount it is just "<name>
                // Goal".
                for(ChallengeSpec.Type.GoalType g: t.goalTypes){
                    if(g.id.equalsIgnoreCase(challengeSetup.getGoalTypeId())){
                        if(g.requiresDistanceUnit && t.requiresAmount) {
                            goal.setText(challengeSetup.getAmount() + " " + challengeSetup.getDistanceUnit() + " Goal");
                        }
                        if(!g.requiresDistanceUnit && t.requiresAmount) {
                            goal.setText((int)challengeSetup.getAmount() + " " + g.name + " Goal");
                        }
                        if(!t.requiresAmount) {
                            goal.setText(g.name + " Goal");
                        }
                    }
                }
            }
        }

        // The pattern gives the full month name, the day without padding and the year.
        startDate.setText("Starts " + new DateTime().withMillis(challengeSetup.getStartMillis()).toString(DateTimeFormat.forPattern("MMMM d, YYYY")));
        // An end time of 0 means the challenge has no end date, so the end row and its separator
        // are hidden.
        if(challengeSetup.getEndMillis() == 0){
            endDate.setVisibility(View.GONE);
            endDateSeparator.setVisibility(View.GONE);
        }
        endDate.setText("Ends " + new DateTime().withMillis(challengeSetup.getEndMillis()).toString(DateTimeFormat.forPattern("MMMM d, YYYY")));

        // The button is disabled and dimmed to 30% alpha while the upload runs, so it cannot start
        // a second upload; both result callbacks restore it.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoading();
                createButton.setEnabled(false);
                createButton.setAlpha(0.3f);
                uploadSubscription = uploadChallenge.execute(challengeSetup)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action1<Boolean>() {
                        @Override
                        public void call(Boolean aBoolean) {
                            hideLoading();
                            createButton.setEnabled(true);
                            createButton.setAlpha(1f);
                            Log.i(TAG, "Challenge upload: " + aBoolean);

                            // Navigation is attempted here only while resumed; otherwise the flag
                            // makes onResume do it. Clearing the setup first lets the next
                            // challenge start from nothing.
                            successfulUpload = true;
                            if(activityResumed) {
                                challengeSetupSingleton.setChallengeSetup(null);
                                PPMainActivity.startActivityAndClearTop(ChallengeReviewActivity.this);
                            }
                        }
                    }, new Action1<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            // On failure the button is re-enabled so the user can retry after
                            // dismissing the error dialog; the setup is left intact.
                            createButton.setEnabled(true);
                            createButton.setAlpha(1f);
                            if(throwable != null){
                                throwable.printStackTrace();
                            }
                            hideLoading();
                            showUploadErrorMessage();
                        }
                    });
            }
        });

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChallengeScreen(SelectChallengeNameActivity.class);
            }
        });

        type.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChallengeScreen(SelectChallengeTypeActivity.class);
            }
        });

        goal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChallengeScreen(SelectChallengeGoalActivity.class);
            }
        });

        activity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChallengeScreen(SelectChallengeActivityTypesActivity.class);
            }
        });

        startDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChallengeScreen(SelectChallengeDateActivity.class);
            }
        });

        endDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateToChallengeScreen(SelectChallengeDateActivity.class);
            }
        });
    }

    private void showUploadErrorMessage() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setTitle("Error")
                .setMessage("We're sorry, due to an error, we are unable to create a challenge at this time. Please try again.")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * The loading view is looked up by id on each call rather than cached.
     */
    private void showLoading(){
        findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    private void hideLoading(){
        findViewById(R.id.loading).setVisibility(View.GONE);
    }

    /**
     * CLEAR_TOP brings back an existing instance of the edit screen if one is in the back stack
     * and closes the activities above it, including this one. Otherwise a new instance starts.
     */
    private void navigateToChallengeScreen(Class screenClassName) {
        Intent i = new Intent(ChallengeReviewActivity.this, screenClassName);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    protected void onResume() {
        // Set before the check so that any later success callback also navigates directly.
        activityResumed = true;
        if(successfulUpload) {
            // Performs the same cleanup and navigation as the success callback, for an upload that
            // finished while the screen was paused.
            ChallengeSetupSingleton.getInstance().setChallengeSetup(null);
            PPMainActivity.startActivityAndClearTop(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        activityResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Unsubscribing stops the callbacks from touching views or starting activities after this
        // instance is destroyed.
        if(uploadSubscription != null) {
            uploadSubscription.unsubscribe();
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both flags are written so that the restore step in onCreate sees the last values.
        outState.putBoolean(KEY_RESUMED, activityResumed);
        outState.putBoolean(KEY_SUCCESSFUL_UPLOAD, successfulUpload);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow simply closes this screen, returning to whichever screen is
            // beneath it.
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the screen without extras; everything it shows comes from the two singletons, which
     * must already be filled.
     */
    public static void startActivity(Context context){
        Intent intent = new Intent(context, ChallengeReviewActivity.class);
        context.startActivity(intent);
    }
}
