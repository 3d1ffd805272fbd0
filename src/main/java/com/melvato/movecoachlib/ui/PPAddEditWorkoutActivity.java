/*
 * Hosts the add/edit workout fragment under a toolbar whose title depends on the mode. The static
 * launchers put the date, the mode (add or edit) and either an activity type or a workout id into
 * intent extras; onCreate reads them back, adds the fragment only on first creation, and sets the
 * toolbar title. The save menu item asks the hosted fragment, found by its tag, to save its web
 * view. onWebViewSave, when called, starts the deleted-workout sync, returns RESULT_OK with the
 * launching intent and closes the screen.
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.repository.SyncDeletedWorkouts;
import com.melvato.movecoachlib.util.FontManager;

public class PPAddEditWorkoutActivity extends AppCompatActivity {

    private static final String TAG = "PPAddEditWorkoutActivity";

    // extras
    public static final String EXTRA_DATE = "date";
    /**
     * Extra keys shared by the launchers below and onCreate; they must match on both sides.
     */
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_WORKOUT_ID = "id";

    // status
    public static final String STATUS_ADD = "add";
    /**
     * Any status other than STATUS_ADD, including a missing one, is titled as an edit.
     */
    public static final String STATUS_EDIT = "edit";

    // activity
    public static final String ACTIVITY_RUN = "run";
    public static final String ACTIVITY_WALK = "walk";
    public static final String ACTIVITY_CYCLE = "cycle";
    /**
     * The only activity value replaced by a localized label in the title; others appear as their
     * raw string.
     */
    public static final String ACTIVITY_CROSSTRAIN = "crosstrain";
    public static final String ACTIVITY_SWIM = "swim";
    public static final String ACTIVITY_CLASS = "class";
    /**
     * This value and an empty activity both produce the generic add title.
     */
    public static final String ACTIVITY_DEFAULT = "default";

    // Constant used for this activity callback.
    public static final int REQUEST_CODE = 111;

    // Tag used to find the hosted fragment.
    private static final String FRAG_TAG = "FRAG_TAG";

    /**
     * One sync object per activity instance, run from onWebViewSave.
     */
    private SyncDeletedWorkouts syncDeletedWorkouts = new SyncDeletedWorkouts();

    /**
     * Initialize the {@link PPAddEditWorkoutActivity}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);

        // Use the layout's Toolbar as the action bar.
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);

        final ActionBar supportActionBar = getSupportActionBar();
        // Non-null here because setSupportActionBar was just given the layout's toolbar.
        supportActionBar.setDisplayHomeAsUpEnabled(true);

        // Grab any input parameters passed with this activity.
        final Bundle extras = getIntent().getExtras();

        // Extras must be present; every launcher below sets them. Status has no default, so it can
        // be null.
        final String status = extras.getString(EXTRA_STATUS);
        // Empty-string defaults keep the equals and length calls below from failing; an edit
        // launch sets no activity, so it reads as "".
        final String activity = extras.getString(EXTRA_ACTIVITY, "");
        final String date = extras.getString(EXTRA_DATE, "");
        final String workoutID = extras.getString(EXTRA_WORKOUT_ID, "");

        // After recreation the fragment manager restores the fragment under FRAG_TAG itself;
        // replacing it again would discard that restored instance.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, PPAddEditWorkoutFragment.newInstance(date, status, activity, workoutID), FRAG_TAG)
                    .commitAllowingStateLoss();
        }

        // The title is shown in the toolbar's own TextView instead of the action bar title.
        supportActionBar.setDisplayShowTitleEnabled(false);

        String title;
        if (STATUS_ADD.equals(status)) {

            // cross train is shown with its localized label
            String output_activity;
            if (activity.equals(ACTIVITY_CROSSTRAIN)){
                 output_activity = getString(R.string.log_crosstrain);
            } else{
                output_activity = activity;
            }

            // name the activity in the title unless none or the default one is set
            if (activity.length() > 0 && !activity.equals(ACTIVITY_DEFAULT)){
                // For example "crosstrain" fills the format with the localized label, while "run"
                // is inserted as "run".
                title = getString(R.string.add_workout_title, output_activity);
            }
            else{
                title = getString(R.string.add_workout_title_default);
            }

        } else {
            title = getString(R.string.edit_workout_title);
        }
        ((TextView) myToolbar.findViewById(R.id.toolbar_title)).setText(title);

        // Applies the bold font to the toolbar's views, including the title set just above.
        FontManager.setTypeface(myToolbar, FontManager.OPENSANS_BOLD);
    }

    /**
     * Inflate the save menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_ppsave_btn, menu);
        final MenuItem item = menu.findItem(R.id.action_save);
        // Returning true makes the inflated save menu visible.
        return true;
    }

    /**
     * Handle the home and save actions.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        // Home finishes rather than navigating up, so the caller that launched this screen is
        // shown again.
        if (id == android.R.id.home) {

            // Close this activity as oppose to navigating up.
            finish();

        } else if (id == R.id.action_save) {
            // Ask the hosted fragment to save its web view
            PPAddEditWorkoutFragment frag = (PPAddEditWorkoutFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG);
            // Null if no fragment is attached under FRAG_TAG, in which case save does nothing.
            if (frag != null){
                frag.saveWebView();
            }
        } else {
            // Unhandled items go to the default handling; handled ones fall through to return
            // true.
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    public void onWebViewSave() {
        // Sync deleted workouts in save as well.
        syncDeletedWorkouts.execute();

        // The launching intent, with its date and workout id extras, is returned as the result
        // data.
        setResult(Activity.RESULT_OK, getIntent());
        finish();

        // Called after finish() to set the exit animation for this screen.
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    //region Navigation
    public static void startActivityForAdd(Context context, String date, String activity) {
        // The intent is built with the application context but started with the caller's context.
        Intent myIntent = new Intent(App.getContext(), PPAddEditWorkoutActivity.class);
        myIntent.putExtra(EXTRA_DATE, date);
        myIntent.putExtra(EXTRA_STATUS, STATUS_ADD);
        myIntent.putExtra(EXTRA_ACTIVITY, activity);
        context.startActivity(myIntent);
    }

    public static void startActivityForAdd(Context context, String date) {
        // An empty activity gives the generic add title.
        startActivityForAdd(context, date,"");
    }

    public static void startActivityForEdit(Context context, String date, String workoutID) {
        Intent myIntent = new Intent(App.getContext(), PPAddEditWorkoutActivity.class);
        myIntent.putExtra(EXTRA_DATE, date);
        myIntent.putExtra(EXTRA_STATUS, STATUS_EDIT);
        myIntent.putExtra(EXTRA_WORKOUT_ID, workoutID);
        context.startActivity(myIntent);
    }

    /**
     * Results come back under REQUEST_CODE; RESULT_OK is set only by onWebViewSave, so leaving
     * through home gives the default canceled result.
     */
    public static void startActivityForEditWithResult(Activity activity, String date, String workoutID) {
        Intent myIntent = new Intent(App.getContext(), PPAddEditWorkoutActivity.class);
        myIntent.putExtra(EXTRA_DATE, date);
        myIntent.putExtra(EXTRA_STATUS, STATUS_EDIT);
        myIntent.putExtra(EXTRA_WORKOUT_ID, workoutID);
        activity.startActivityForResult(myIntent, REQUEST_CODE);
    }
    //endregion Navigation
}
