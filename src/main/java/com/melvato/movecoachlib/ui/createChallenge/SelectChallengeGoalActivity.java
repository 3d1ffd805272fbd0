/*
 * Second step of challenge creation: the user picks one goal type of the chosen challenge type
 * and, where that type asks for one, enters an amount and a distance unit. Every choice is written
 * straight into the shared ChallengeSetup held by ChallengeSetupSingleton, and the goal types come
 * from the ChallengeSpec in ChallengeSpecSingleton. The row click handler is the single place that
 * sets selectedGoalType. It then refreshes the input area (updateGoalInputState) and the Next
 * button (updateNextButtonState). A one-shot layout listener replays a saved goal type by
 * simulating that click. Next goes on to SelectChallengeActivityTypesActivity only when the stored
 * amount lies in the goal type's inclusive minimum–maximum range.
 */
package com.melvato.movecoachlib.ui.createChallenge;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;
import java.util.HashMap;

public class SelectChallengeGoalActivity extends AppCompatActivity {

    private static final String TAG = SelectChallengeGoalActivity.class.getSimpleName();
    private Button nextButton;
    private TextView title;
    private ListView listviewOptions;

    private View goalInputContainer;
    private View unitsInputContainer;

    /**
     * Row currently highlighted; null until the first selection, which updateGoalInputState uses
     * to leave the input area untouched before any goal type is picked.
     */
    private View currentSelectedView;
    private EditText setGoalEditText;

    private SwitchCompat unitsSwitch;
    private TextView kmsUnitLabel;
    private TextView milesUnitLabel;

    private ChallengeSetup challengeSetup;
    private ChallengeSpec challengeSpec;
    /**
     * The spec and setup singletons are shared across the creation screens, so edits here persist
     * after this activity finishes.
     */
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSpec.Type selectedChallengeType;

    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();
    private ChallengeSpec.Type.GoalType selectedGoalType;

    /**
     * Set in onCreate when the setup already has a goal type id; the layout listener clears it
     * after restoring that selection once.
     */
    private boolean needsToLoadData = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_challenge_goal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        // get singletons
        challengeSpec = challengeSpecSingleton.getChallengeSpec();
        // Without the spec no goal types can be listed, so the whole setup is dropped and the user
        // returns to the main screen. The return stops the rest of onCreate, which would read the
        // spec.
        if (challengeSpec == null) {
            // something wrong, abort.
            Log.e(TAG, "ChallengeSpec singleton was null! Aborting challenge creation!");
            challengeSetupSingleton.setChallengeSetup(null);
            PPMainActivity.startActivityAndClearTop(this);
            finish();
            return;
        }

        challengeSetup = challengeSetupSingleton.getChallengeSetup();

        // instantiate controls
        nextButton = (Button) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Challenge types without an amount go straight on. Otherwise the amount must
                // satisfy minimum ≤ amount ≤ maximum. For example, with a range of 1 to 100, an
                // amount of 150 shows the error dialog and the input is redrawn instead of moving
                // on.
                if (!selectedChallengeType.requiresAmount) {
                    SelectChallengeActivityTypesActivity.startActivity(SelectChallengeGoalActivity.this);
                }
                else if ( challengeSetup.getAmount() >= selectedGoalType.minimum && challengeSetup.getAmount() <= selectedGoalType.maximum ) {

                    SelectChallengeActivityTypesActivity.startActivity(SelectChallengeGoalActivity.this);

                } else {

                    showGoalValueErrorMessage(selectedGoalType.minimum,selectedGoalType.maximum);
                    updateGoalInputState();
                }
            }
        });

        title = (TextView) findViewById(R.id.title);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);

        setGoalEditText = (EditText)findViewById(R.id.set_goal_edittext);
        unitsSwitch = (SwitchCompat)findViewById(R.id.units_switch);
        kmsUnitLabel = (TextView)findViewById(R.id.kms_label);
        milesUnitLabel = (TextView)findViewById(R.id.miles_label);

        FontManager.setTypeface(setGoalEditText,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(kmsUnitLabel,FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(milesUnitLabel,FontManager.OPENSANS_REGULAR);

        goalInputContainer = findViewById(R.id.goal_input_container);
        unitsInputContainer = findViewById(R.id.units_container);

        // Matches the setup's type id case-insensitively; there is no break, so if several types
        // match, the last one wins.
        for ( ChallengeSpec.Type t : challengeSpec.types ) {
            if ( t.id.equalsIgnoreCase(challengeSetup.getTypeId()) ) {
                selectedChallengeType = t;
            }
        }

        // The list shows goal type names, while hm indexes the same goal types by id. The click
        // handler maps a name back to its goal type, and the restore code maps the saved id to a
        // name.
        final ArrayList<String> list = new ArrayList<String>();
        hm = new HashMap<String,ChallengeSpec.Type.GoalType>();
        for (ChallengeSpec.Type.GoalType g : selectedChallengeType.goalTypes) {
            list.add(g.name);
            hm.put(g.id,g);
        }
        listviewOptions = (ListView) findViewById(R.id.goal_option_list);
        final ArrayAdapter aa = new ArrayAdapter(getBaseContext(), R.layout.challenge_goal_type_row, R.id.option_button, list);
        listviewOptions.setAdapter(aa);

        // A non-empty saved goal type id means the user is coming back to this step, so the
        // previous choice must be shown again.
        needsToLoadData = !challengeSetup.getGoalTypeId().isEmpty() ? true : false;

        // Rows exist only after the list's first layout, so the restore waits for it. The listener
        // removes itself at once so that it runs a single time.
        listviewOptions.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                listviewOptions.removeOnLayoutChangeListener(this);
                if (needsToLoadData) {
                    needsToLoadData = false;
                    for (int i = 0; i < listviewOptions.getChildCount(); i++) {
                        View tempView = listviewOptions.getChildAt(i);
                        TextView et = (TextView) tempView.findViewById(R.id.option_button);
                        // Finds the row whose label equals the saved goal type's name.
                        if (hm.get(challengeSetup.getGoalTypeId()).name.equals(et.getText().toString())) {
                            // the distance unit is null for goal types that don't use one
                            unitsSwitch.setChecked("kms".equals(challengeSetup.getDistanceUnit()) ? true : false);
                            String amount = "";
                            // Formats the saved amount before the click, because the click handler
                            // resets the stored amount to 0. Decimal goal types keep the fraction,
                            // e.g. 5.5 stays "5.5", while others show the integer part.
                            boolean allowDecimal = hm.get(challengeSetup.getGoalTypeId()).allowDecimal;
                            if ( allowDecimal ) {
                                amount = String.valueOf(challengeSetup.getAmount());
                            }
                            else {
                                amount = String.valueOf((int)challengeSetup.getAmount());
                            }
                            // The simulated click rebuilds the selection state and clears the
                            // field through updateGoalInputState. The following setText then fires
                            // the text watcher, which stores the saved amount again; reversing the
                            // order would lose it.
                            listviewOptions.performItemClick(tempView, i, listviewOptions.getAdapter().getItemId(i));
                            setGoalEditText.setText(amount);
                        }
                    }
                }
            }
        });



        final View listOptionBreak = findViewById(R.id.list_option_break);


        listviewOptions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                   @Override
                                                   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                                                       // Highlighting moves from the previous row to the
                                                       // tapped one; tapping the same row again leaves it
                                                       // highlighted.
                                                       if ( currentSelectedView != null && currentSelectedView != view ) {
                                                           unhighlightCurrentRow(currentSelectedView);
                                                       }
                                                       // Done only on the first selection: the list gets a
                                                       // 65dp bottom margin and the break view is pulled up
                                                       // by 64dp.
                                                       if ( currentSelectedView == null ) {
                                                           ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) listviewOptions.getLayoutParams();
                                                           mlp.setMargins(0, 0, 0, App.dpToPixels(getBaseContext(), 65));

                                                           ViewGroup.MarginLayoutParams vlp = (ViewGroup.MarginLayoutParams) listOptionBreak.getLayoutParams();
                                                           vlp.setMargins(0, -1 * App.dpToPixels(getBaseContext(), 64), 0, 0);
                                                       }
                                                       if (currentSelectedView != view) {
                                                           currentSelectedView = view;
                                                           highlightCurrentRow(currentSelectedView);
                                                       }

                                                       String goalTypeName = (String) parent.getItemAtPosition(position);
                                                       listviewOptions.setItemChecked(position,true);
                                                       // Compares names without a break, so duplicate names
                                                       // would leave the last matching goal type selected.
                                                       for (ChallengeSpec.Type.GoalType g : selectedChallengeType.goalTypes) {
                                                           if ( goalTypeName.equals(g.name) ) {
                                                               selectedGoalType = g;
                                                               challengeSetup.setGoalTypeId(g.id);
                                                               // Changing the goal type discards any amount typed
                                                               // for the previous one.
                                                               challengeSetup.setAmount(0);
                                                               // Goal types with a distance unit take it from the
                                                               // switch (checked means kms); all others store null.
                                                               if ( g.requiresDistanceUnit ) {
                                                                   challengeSetup.setDistanceUnit(unitsSwitch.isChecked() ? ChallengeSetup.DistanceUnits.kms : ChallengeSetup.DistanceUnits.miles);
                                                               }
                                                               else {
                                                                   challengeSetup.setDistanceUnit(null);
                                                               }

                                                               updateNextButtonState();
                                                               updateGoalInputState();
                                                           }
                                                       }

                                                   }
                                               }

        );

        // Writes the unit on every toggle, whatever goal type is selected.
        unitsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                challengeSetup.setDistanceUnit(isChecked ? ChallengeSetup.DistanceUnits.kms : ChallengeSetup.DistanceUnits.miles);
            }
        });

        // Runs before any row is selected, so it only sets the Next button from the saved setup
        // state.
        updateGoalInputState();

        setGoalEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field stores no amount. Text that does not parse leaves the previously
                // stored amount unchanged.
                if ( s != null && ! s.toString().isEmpty() ) {
                    try {
                        Double amt = Double.parseDouble(s.toString());
                        challengeSetup.setAmount(amt);
                    } catch (NumberFormatException e) {
                        // partial input such as "." is not a number yet
                    }
                }
                else {
                    challengeSetup.setAmount(0);
                }
                // Re-evaluated on every edit, so the button turns on as soon as a nonzero amount
                // is stored.
                updateNextButtonState();
            }
        });
    }
    /**
     * Maps goal type id to goal type for the selected challenge type; filled in onCreate.
     */
    private HashMap<String,ChallengeSpec.Type.GoalType> hm;

    /**
     * Reverts the row's option label to its unselected state with a white background.
     */
    private void unhighlightCurrentRow(View rowView ) {

        TextView b = (TextView) rowView.findViewById(R.id.option_button);
        b.setSelected(false);
        b.setBackgroundColor(App.getColor(getBaseContext(), R.color.white));
    }

    /**
     * Marks the row's option label as selected and colours it orange.
     */
    private void highlightCurrentRow(View rowView) {

        TextView b = (TextView) rowView.findViewById(R.id.option_button);
        b.setSelected(true);
        b.setBackgroundColor(App.getColor(getBaseContext(), R.color.runcoach_orange));
    }

    /**
     * The bounds come from the goal type and are inclusive, matching the range check in the Next
     * handler.
     */
    private void showGoalValueErrorMessage(int min,int max) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Error").setMessage("You must enter a number between " + min + " and " + max).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Rebuilds the amount field for the selected goal type. A nonzero stored amount is written as
     * its integer part (7.0 becomes "7"), and zero gives an empty field. Because setText fires the
     * text watcher, the stored amount is updated to match what is shown.
     */
    private void updateGoalInputState() {
        if ( currentSelectedView != null ) {
            if (selectedChallengeType.requiresAmount) {

                if ( challengeSetup.getAmount() !=0 ) {
                    setGoalEditText.setText("" + (int) challengeSetup.getAmount(), TextView.BufferType.EDITABLE);
                }
                else {
                    setGoalEditText.setText("", TextView.BufferType.EDITABLE);
                }

                // Decimal entry is allowed on the keyboard only when the goal type permits
                // fractions.
                if ( selectedGoalType.allowDecimal) {
                    setGoalEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
                else {
                    setGoalEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                }
                goalInputContainer.setVisibility(View.VISIBLE);
                setGoalEditText.setHint("Enter " + selectedGoalType.name.toLowerCase());
                // The unit switch is shown only for goal types that need a distance unit.
                if (selectedGoalType.requiresDistanceUnit) {
                    unitsInputContainer.setVisibility(View.VISIBLE);
                }
                else {
                    unitsInputContainer.setVisibility(View.GONE);
                }
            } else {
                goalInputContainer.setVisibility(View.GONE);
            }
        }
        updateNextButtonState();
    }

    /**
     * When disabled, the button is also dimmed to 30% opacity.
     */
    private void updateNextButtonState() {
        if (validGoalSet()) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates the button from the shared setup each time the screen becomes visible.
        updateNextButtonState();
    }

    /**
     * Valid means a goal type id is stored and, when the challenge type needs an amount, that
     * amount is nonzero. The min–max range is checked only when Next is tapped.
     */
    private boolean validGoalSet() {
        boolean valid = true;
        if (selectedChallengeType.requiresAmount) {
            if (challengeSetup.getGoalTypeId().isEmpty() || challengeSetup.getAmount() == 0) {
                valid = false;
            }
        }
        else {
            if ( challengeSetup.getGoalTypeId().isEmpty()) {
                    valid = false;
                }
        }
        return valid;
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
        boolean handled = false;
        switch(item.getItemId()) {
            // Up in the toolbar just finishes, returning to the previous screen without changing
            // the setup.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Starts this screen; it reads everything it needs from the singletons rather than from intent
     * extras.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SelectChallengeGoalActivity.class);
        context.startActivity(intent);
    }

}
