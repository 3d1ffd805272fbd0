/*
 * Lets the user pick a start date, and an end date when the selected challenge type requires one,
 * storing each as epoch milliseconds on the shared ChallengeSetup. onCreate resolves the
 * ChallengeSpec.Type matching the setup's type id and attaches date pickers to the two date rows.
 * It then fills those rows from dates already saved, treating 0 as unset. Next opens
 * SelectChallengeNameActivity only when datesAreValid confirms the span covers the type's minimum
 * duration in days; otherwise it shows the type's duration message.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.FontManager;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class SelectChallengeDateActivity extends AppCompatActivity {
    
    private static final String TAG = SelectChallengeDateActivity.class.getSimpleName();
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();
    
    private ChallengeSpec challengeSpec;
    private ChallengeSetup challengeSetup;
    private ChallengeSpec.Type selectedChallengeType;
    
    private TextView title;
    private TextView startLabel;
    private TextView endLabel;
    private TextView startDate;
    private TextView endDate;
    private Button nextButton;
    private RelativeLayout startDateContainer;
    private RelativeLayout endDateContainer;
    /**
     * Displays the full month name, the day without padding, a comma, then the year.
     */
    private DateTimeFormatter dtf = DateTimeFormat.forPattern("MMMM d, YYYY");
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_challenge_date);
        
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    
        challengeSpec = challengeSpecSingleton.getChallengeSpec();
        // With no spec the setup is discarded, the main screen is brought to the top, and this
        // screen closes before any view uses the spec.
        if (challengeSpec == null) {
            Log.e(TAG, "ChallengeSpec singleton was null! Aborting challenge creation!");
            challengeSetupSingleton.setChallengeSetup(null);
            PPMainActivity.startActivityAndClearTop(this);
            finish();
            return;
        }
    
        challengeSetup = challengeSetupSingleton.getChallengeSetup();
    
        nextButton = (Button) findViewById(R.id.next_button);
        title = (TextView) findViewById(R.id.title);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        
        startDateContainer = (RelativeLayout) findViewById(R.id.start_date_container);
        endDateContainer = (RelativeLayout) findViewById(R.id.end_date_container);
        startLabel = (TextView) findViewById(R.id.start_label);
        endLabel = (TextView) findViewById(R.id.end_label);
        startDate = (TextView) findViewById(R.id.start_date);
        endDate = (TextView) findViewById(R.id.end_date);
        FontManager.setTypeface(startLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(endLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(startDate, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(endDate, FontManager.OPENSANS_REGULAR);
        
        // The chosen type decides both whether an end date is needed and the minimum duration, so
        // without a type id the screen closes.
        if (challengeSetup.getTypeId().isEmpty()) {
            Log.e(TAG, "Error creating challenge: Cannot select challenge date with no Challenge Type selected!!");
            finish();
            return;
        }
        
        // The comparison ignores case and the loop does not break, so the last match wins.
        for (ChallengeSpec.Type t: challengeSpec.types) {
            if (t.id.equalsIgnoreCase(challengeSetup.getTypeId())) {
                selectedChallengeType = t;
            }
        }
    
        // Validity is checked again on click because changing the start date never re-evaluates
        // the button, so an earlier end date may have enabled it for a span that is now too short.
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (datesAreValid()) {
                    SelectChallengeNameActivity.startActivity(SelectChallengeDateActivity.this);
                }else{
                    showDateErrorMessage();
                }
            }
        });
        
        startDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on today, with Joda's 1-based month minus 1 to match the
                // picker's 0-based month. The chosen day is saved to the setup and shown in the
                // start row.
                DatePickerDialog d = new DatePickerDialog(SelectChallengeDateActivity.this, 0, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // Starts at midnight today, then sets year, month and day, so the stored
                        // value is midnight of the picked day in the default zone. The picker's
                        // month 0 becomes Joda month 1. Setting the day last overrides any day
                        // clamped when the month changed.
                        DateTime d = new DateTime().withTimeAtStartOfDay();
                        d = d.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(dayOfMonth);
                        challengeSetup.setStartMillis(d.getMillis());
                        startDate.setText(d.toString(dtf));
                    }
                }, DateTime.now().getYear(), DateTime.now().getMonthOfYear() - 1, DateTime.now().getDayOfMonth());
                // Days before today cannot be picked; the minimum is one second before the current
                // instant.
                d.getDatePicker().setMinDate(DateTime.now().getMillis() - 1000);
                d.show();
            }
        });

        // For types that need no end date, the end row is hidden and datesAreValid ignores the end
        // date.
        if (!selectedChallengeType.requiresEndDate) {
            endDateContainer.setVisibility(View.GONE);
        }

        endDateContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog d = new DatePickerDialog(SelectChallengeDateActivity.this, 0, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        DateTime d = new DateTime().withTimeAtStartOfDay();
                        d = d.withYear(year).withMonthOfYear(month + 1).withDayOfMonth(dayOfMonth);
                        challengeSetup.setEndMillis(d.getMillis());
                        endDate.setText(d.toString(dtf));
                        // This only ever enables Next. A too-short end date leaves the button as
                        // it was, and the click handler then shows the duration message.
                        if (datesAreValid()) {
                            nextButton.setEnabled(true);
                            nextButton.setAlpha(1);
                        }
                    }
                }, DateTime.now().getYear(), DateTime.now().getMonthOfYear() - 1, DateTime.now().getDayOfMonth());
                d.getDatePicker().setMinDate(DateTime.now().getMillis() - 1000);
                d.show();
            }
        });
        
        // A start of 0 means none is chosen yet. In that case the start is saved as midnight today
        // right away, so datesAreValid has a start to measure from. The label shows now, which
        // falls on the same day.
        if (challengeSetup.getStartMillis() != 0) {
            DateTime d = new DateTime().withMillis(challengeSetup.getStartMillis());
            startDate.setText(d.toString(dtf));
        } else {
            challengeSetup.setStartMillis(DateTime.now().withTimeAtStartOfDay().getMillis());
            DateTime d = DateTime.now();
            startDate.setText(d.toString(dtf));
        }

        // When no end is saved and the type needs one, Next starts disabled until an end date is
        // picked. Types without an end date leave the hidden row's text untouched.
        if (challengeSetup.getEndMillis() != 0) {
            DateTime d = new DateTime().withMillis(challengeSetup.getEndMillis());
            endDate.setText(d.toString(dtf));
        } else if (selectedChallengeType.requiresEndDate) {
            endDate.setText("Choose Date");
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
    }
    
    private void showDateErrorMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The error text comes from the selected type's durationMessage, so the spec explains the
        // rule. Cancelling and OK both just close the dialog.
        builder.setTitle("Error").setMessage(selectedChallengeType.durationMessage).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                return;
            }
        }).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    private boolean datesAreValid() {
        // Passes when the type needs no end date, or when end minus start is at least minDuration
        // days in milliseconds. E.g. minDuration 7 needs 7*86,400,000 = 604,800,000 ms. Midnight
        // of day 1 to midnight of day 8 passes exactly, since the check is strictly less than. An
        // unset end of 0 gives a negative span and fails.
        return !(selectedChallengeType.requiresEndDate && (challengeSetup.getEndMillis() - challengeSetup.getStartMillis() < (selectedChallengeType.minDuration * 24 * 60 * 60 * 1000)));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retValue = true;
                break;
            default:
                retValue = super.onOptionsItemSelected(item);
        }
        return retValue;
    }
    
    /**
     * Started from the workout type screen's Next button with no extras; the state it needs lives
     * in the singletons.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SelectChallengeDateActivity.class);
        context.startActivity(intent);
    }
}
