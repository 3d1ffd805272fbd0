/*
 * Lets the user choose which workout types are allowed for the challenge type already picked in
 * the shared ChallengeSetup, listing the matching ChallengeSpec.Type's workout types as toggleable
 * rows. The spec and the setup both come from singletons, and each toggle writes the workout type
 * id into the setup, so the picks carry over to SelectChallengeDateActivity and back. Next stays
 * enabled only while at least one id is allowed; this is checked on every toggle and again in
 * onResume. A missing spec clears the setup and returns to PPMainActivity, while a missing type id
 * just closes the screen.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.FontManager;

public class SelectChallengeActivityTypesActivity extends AppCompatActivity {
    
    private static final String TAG = SelectChallengeActivityTypesActivity.class.getSimpleName();
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();
    
    private ChallengeSpec challengeSpec;
    private ChallengeSetup challengeSetup;
    /**
     * The ChallengeSpec.Type whose id matches the setup's type id; its workout types become the
     * rows.
     */
    private ChallengeSpec.Type selectedChallengeType;
    
    private LinearLayout activityTypeContainer;
    private TextView subtitle;
    private TextView title;
    private Button nextButton;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_challenge_activities);
    
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
    
        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
    
        challengeSpec = challengeSpecSingleton.getChallengeSpec();
        // With no spec there is nothing to list, so the half-built setup is dropped and the main
        // screen is brought back. Returning keeps the rest of onCreate away from the null spec.
        if (challengeSpec == null) {
            Log.e(TAG, "ChallengeSpec singleton was null! Aborting challenge creation!");
            challengeSetupSingleton.setChallengeSetup(null);
            PPMainActivity.startActivityAndClearTop(this);
            finish();
            return;
        }
    
        challengeSetup = challengeSetupSingleton.getChallengeSetup();
    
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                SelectChallengeDateActivity.startActivity(SelectChallengeActivityTypesActivity.this);
            }
        });
    
        activityTypeContainer = (LinearLayout) findViewById(R.id.activity_types_container);
    
        title = (TextView) findViewById(R.id.title);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
    
        subtitle = (TextView) findViewById(R.id.subtitle);
        FontManager.setTypeface(subtitle, FontManager.OPENSANS_REGULAR);
    
        // Workout types belong to a challenge type, so with no type id there is no list to show.
        if (challengeSetup.getTypeId().isEmpty()) {
            Log.e(TAG, "Error creating challenge: Cannot select challengeSetup activity types with no ChallengeSetup Type selected!!");
            finish();
            return;
        }
    
        // The loop does not break and compares ignoring case, so if several types match, the last
        // one wins.
        for (ChallengeSpec.Type t : challengeSpec.types) {
            if (t.id.equalsIgnoreCase(challengeSetup.getTypeId())) {
                selectedChallengeType = t;
            }
        }
    
        for (final ChallengeSpec.Type.WorkoutType workoutType : selectedChallengeType.workoutTypes) {
            
            // Inflated with attachToRoot false so the container's layout params apply, then added
            // explicitly at the end of the container below.
            final TextView activityTypeRow = (TextView) getLayoutInflater().inflate(R.layout.row_activity_type, activityTypeContainer, false);
            activityTypeRow.setText(workoutType.name);
            // The tag carries the WorkoutType so the click handler can read its id.
            activityTypeRow.setTag(workoutType);
            // Rows start selected for ids already allowed in the setup, so coming back to this
            // screen restores earlier picks.
            activityTypeRow.setSelected(challengeSetupSingleton.getChallengeSetup().getAllowedWorkoutTypeIds().contains(workoutType.id));
            activityTypeRow.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Toggles the row, then mirrors the new state into the setup. Selecting adds
                    // the id and enables Next at full opacity. Deselecting removes the id, and
                    // only dims and disables Next once no ids remain.
                    activityTypeRow.setSelected(!activityTypeRow.isSelected());
                    if (activityTypeRow.isSelected()) {
                        nextButton.setEnabled(true);
                        nextButton.setAlpha(1);
                        challengeSetupSingleton.getChallengeSetup().addAllowedTypeId(((ChallengeSpec.Type.WorkoutType) activityTypeRow.getTag()).id);
                    } else {
                        challengeSetupSingleton.getChallengeSetup().removeAllowedTypeId(((ChallengeSpec.Type.WorkoutType) activityTypeRow.getTag()).id);
                        if (challengeSetupSingleton.getChallengeSetup().getAllowedWorkoutTypeIds().isEmpty()) {
                            nextButton.setEnabled(false);
                            nextButton.setAlpha(0.3f);
                        }
                    }
                }
            });
            FontManager.setTypeface(activityTypeRow, FontManager.OPENSANS_REGULAR);
            activityTypeContainer.addView(activityTypeRow, activityTypeContainer.getChildCount());
            View divider = getLayoutInflater().inflate(R.layout.row_line_break, activityTypeContainer, false);
            activityTypeContainer.addView(divider, activityTypeContainer.getChildCount());
        }
    
        // Drops the divider added after the last row so dividers sit only between rows; e.g. three
        // workout types give six children, and removing index 5 leaves row, divider, row, divider,
        // row.
        activityTypeContainer.removeViewAt(activityTypeContainer.getChildCount() - 1);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Sets Next from the setup each time the screen comes to the foreground. This also gives
        // the button its first state after onCreate, since the row loop only changes it on clicks.
        if (thereAreTypesSelected()) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
    }
    
    private boolean thereAreTypesSelected() {
        return !challengeSetupSingleton.getChallengeSetup().getAllowedWorkoutTypeIds().isEmpty();
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    
    }
    
    @Override
    protected void onPause() {
        super.onPause();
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
     * Uses a plain intent with no extras; the screen reads all its input from the singletons.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SelectChallengeActivityTypesActivity.class);
        context.startActivity(intent);
    }
}
