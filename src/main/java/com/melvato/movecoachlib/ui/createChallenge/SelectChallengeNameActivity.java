/*
 * Step of challenge creation where the user names the challenge and decides whether invites are
 * allowed. Both values go straight into the shared ChallengeSetup from ChallengeSetupSingleton.
 * The stored name is always the trimmed field text, and Next is enabled whenever that stored name
 * is non-empty. Tapping Next moves on to ChallengeReviewActivity if the name fits in
 * MAX_NAME_LENGTH. For a longer name it first shows an alert whose Ok still proceeds. An input
 * filter limits typed characters to letters, digits and space characters.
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
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.ChallengeSetup;
import com.melvato.movecoachlib.model.ChallengeSpec;
import com.melvato.movecoachlib.repository.ChallengeSetupSingleton;
import com.melvato.movecoachlib.repository.ChallengeSpecSingleton;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.FontManager;

public class SelectChallengeNameActivity extends AppCompatActivity {

    private static final String TAG = SelectChallengeNameActivity.class.getSimpleName();
    /**
     * Soft limit: longer names are accepted after the user confirms the truncation warning.
     */
    private static final int MAX_NAME_LENGTH = 22;

    private Button nextButton;
    private TextView title;

    private EditText nameEditText;

    private SwitchCompat inviteSwitch;
    private TextView inviteText;

    private ChallengeSetup challengeSetup;
    private ChallengeSpec challengeSpec;
    private ChallengeSpecSingleton challengeSpecSingleton = ChallengeSpecSingleton.getInstance();
    private ChallengeSetupSingleton challengeSetupSingleton = ChallengeSetupSingleton.getInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_challenge_name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);

        FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);

        // get singletons
        challengeSpec = challengeSpecSingleton.getChallengeSpec();
        // The spec is required for challenge creation, so its absence clears the setup and returns
        // to the main screen. The early return keeps the rest of onCreate from running.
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

        title = (TextView) findViewById(R.id.title);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);

        nameEditText = (EditText) findViewById(R.id.name_edit_text);
        FontManager.setTypeface(nameEditText, FontManager.OPENSANS_REGULAR);

        inviteText = (TextView) findViewById(R.id.invite_label);
        inviteSwitch = (SwitchCompat) findViewById(R.id.invite_switch);
        FontManager.setTypeface(inviteText, FontManager.OPENSANS_REGULAR);
        // The saved value is applied before the listener is attached, so restoring it does not
        // write back to the setup.
        inviteSwitch.setChecked(challengeSetup.isAllowInvites());
        inviteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                challengeSetup.setAllowInvites(isChecked);
            }
        });

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s != null) {
                    // Trimming means a name of only spaces is stored as empty, which keeps Next
                    // disabled.
                    challengeSetup.setName(s.toString().trim());
                }
                setNextButtonState();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: a 25-character name fails the check and opens the alert, while a
                // 10-character name proceeds directly.
                if ( nameIsValid() ) {
                    ChallengeReviewActivity.startActivity(SelectChallengeNameActivity.this);
                }
                else {
                    showInvalidNameAlert();
                }
            }
        });

        // Restores the saved name and, through the watcher, stores it trimmed. This happens before
        // the filter is installed, so the restored text is not filtered.
        nameEditText.setText(challengeSetup.getName());

        // only letters, digits and spaces are accepted in the name
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null tells the framework to accept the inserted text unchanged. Any
                // rejected character makes the filter return just the allowed ones; for example,
                // pasting "Run!" inserts "Run".
                boolean keepOriginal = true;
                StringBuilder sb = new StringBuilder(end - start);
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    if (isCharAllowed(c))
                    {
                        sb.append(c);
                    } else
                        keepOriginal = false;
                }
                if (keepOriginal)
                    return null;
                else {
                    // When the inserted text carries spans, they are copied onto the filtered
                    // replacement so styling is kept.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    } else {
                        return sb;
                    }
                }
            }

            private boolean isCharAllowed(char c) {
                // isSpaceChar accepts Unicode space, line and paragraph separators but not tabs or
                // '\n', which are dropped.
                return Character.isLetterOrDigit(c) || Character.isSpaceChar(c);
            }
        };

        nameEditText.setFilters(new InputFilter[]{filter});
    }

    private void showInvalidNameAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Cancel keeps the user here to shorten the name; Ok continues to review with the long
        // name.
        builder.setTitle("Alert").setMessage("The challenge name exceeds " + MAX_NAME_LENGTH + " characters and will be truncated on some screens").setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ChallengeReviewActivity.startActivity(SelectChallengeNameActivity.this);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private boolean nameIsValid() {
        // True for names of 1 to 22 characters inclusive; used only when Next is tapped.
        return (challengeSetup.getName().length() <= MAX_NAME_LENGTH && ! challengeSetup.getName().isEmpty() ? true : false);
    }
    /**
     * Controls only the enabled state of Next; length is checked separately on tap.
     */
    private boolean nameIsEntered() {
        return (challengeSetup.getName().isEmpty() ? false : true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputes the button state from the shared setup each time the screen is shown again.
        setNextButtonState();
    }

    private void setNextButtonState() {
        if (nameIsEntered()) {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
        } else {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.3f);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up finishes this screen; the name and invite choice stay stored in the shared
                // setup.
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public static void startActivity(Context context) {
        Intent intent = new Intent(context, SelectChallengeNameActivity.class);
        context.startActivity(intent);
    }

}
