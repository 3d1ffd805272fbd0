/*
 * Shows one scheduled workout in detail by hosting PPCalendarScheduledWorkoutFragment, with the
 * toolbar title set to the workout's scheduled day. startActivity packs the workout as a
 * parcelable and a completed-workout id string into the intent. onCreate unpacks both, passes them
 * unchanged to the fragment and formats the workout's date for the title. Pressing home up
 * finishes the activity.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.util.FontManager;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PPCalendarScheduledWorkoutActivity extends AppCompatActivity {

    private static final String TAG = "PPCalendarScheduledWorkoutActivity";
    private static final String EXTRA_WORKOUT = "EXTRA_WORKOUT";
    private static final String EXTRA_WORKOUT_ID = "EXTRA_WORKOUT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden so that only the custom toolbar_title TextView, set below,
        // shows text.
        ab.setDisplayShowTitleEnabled(false);

        final Bundle bundle = getIntent().getExtras();
        final ScheduledWorkout scheduledWorkout = bundle.getParcelable(EXTRA_WORKOUT);
        // An absent id extra becomes the empty string rather than null before it reaches the
        // fragment.
        final String completedWorkoutRealmId = bundle.getString(EXTRA_WORKOUT_ID, "");

        // commitAllowingStateLoss does not throw if the activity state was already saved, at the
        // cost that this transaction may be lost.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PPCalendarScheduledWorkoutFragment.newInstance(scheduledWorkout, completedWorkoutRealmId))
                .commitAllowingStateLoss();

        // Format date as "September 8, 2016"
        final DateTime dt =  DateTime.parse(scheduledWorkout.dateScheduled(), App.dateTimeFormatter);
        final String title = dt.toString(DateTimeFormat.forPattern("MMMM d, yyyy"));
        final TextView titleText = (TextView)toolbar.findViewById(R.id.toolbar_title);
        titleText.setText(title);

        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    public static void startActivity(Context context, ScheduledWorkout scheduledWorkout, String completedWorkoutRealmId) {
        // The intent is built from the application context but launched through the caller's
        // context.
        final Intent intent = new Intent(App.getContext(), PPCalendarScheduledWorkoutActivity.class);
        intent.putExtra(EXTRA_WORKOUT, scheduledWorkout);
        intent.putExtra(EXTRA_WORKOUT_ID, completedWorkoutRealmId);
        context.startActivity(intent);
    }
}
