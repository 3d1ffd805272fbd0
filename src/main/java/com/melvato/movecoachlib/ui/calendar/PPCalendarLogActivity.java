/*
 * Shows the workout-logging screen for one day by hosting PPLogFragment in a container and
 * labelling the toolbar with that day. Callers open it through startActivity, which puts the day
 * string under EXTRA_DATE. onCreate reads it back, hands it to the fragment and formats it for the
 * subtitle, and the fragment's onStartActivityForAdd callback closes the screen.
 */
package com.melvato.movecoachlib.ui.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.PPLogFragment;
import com.melvato.movecoachlib.util.FontManager;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

public class PPCalendarLogActivity extends AppCompatActivity implements PPLogFragment.PPLogFragmentListener {

    private static final String TAG = "PPCalendarLogActivity";
    private static final String EXTRA_DATE = "EXTRA_DATE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        // The built-in title is hidden so that only the custom toolbar_title and toolbar_subtitle
        // TextViews show text.
        ab.setDisplayShowTitleEnabled(false);

        final Bundle bundle = getIntent().getExtras();
        // When no date extra is present, the default is today's string from App.today(). Either
        // way, the string must parse with App.dateTimeFormatter at the subtitle step, or
        // DateTime.parse throws.
        final String date = bundle.getString(EXTRA_DATE, App.today());

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, PPLogFragment.newInstance(date, true))
                .commitAllowingStateLoss();

        final TextView titleText = (TextView)toolbar.findViewById(R.id.toolbar_title);
        final TextView subtitleText = (TextView)toolbar.findViewById(R.id.toolbar_subtitle);
        titleText.setText(R.string.log_a_workout);

        // The stored day string is shown again as the full month name, the day without a leading
        // zero, and a four-digit year.
        subtitleText.setText(DateTime.parse(date, App.dateTimeFormatter).
                toString(DateTimeFormat.forPattern("MMMM d, yyyy")));
        subtitleText.setVisibility(View.VISIBLE);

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

    @Override
    public void onStartActivityForAdd() {
        // The screen closes when the hosted fragment reports it is starting an add. The call right
        // after finish replaces the default exit animation with the push-left pair.
        finish();
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void startActivity(Context context, String date) {
        final Intent intent = new Intent(App.getContext(), PPCalendarLogActivity.class);
        intent.putExtra(EXTRA_DATE, date);
        context.startActivity(intent);
    }

}
