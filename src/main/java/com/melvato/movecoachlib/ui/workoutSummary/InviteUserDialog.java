/*
 * Collects an e-mail address and sends an invitation for the current challenge, checking it
 * locally before any request is made. The invite button is enabled only while the field has text.
 * A click checks the address format. When the caller supplied a non-empty domain list, the
 * address's domain must also match one entry. Sending runs the invite request off the main thread
 * and reports success or failure in the same message view used for validation errors.
 * setInviteEmailValidation must be called before the user presses invite with a well-formed
 * address, and onStart sizes the window to a fraction of the screen.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.BooleanResultWithError;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.model.InviteEmailValidation;
import com.melvato.movecoachlib.repository.SendEmailInvite;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;

import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;

public class InviteUserDialog extends AlertDialog {

    private static final String TAG = InviteUserDialog.class.getSimpleName();

    /**
     * Fractions of the display's width and height that onStart applies to the dialog window.
     */
    private final double HEIGHT_RATIO = 0.6;
    private final double WIDTH_RATIO = 0.9;

    private TextView title;
    private EditText emailEditText;
    private Button inviteButton;
    private TextView cancel;
    private TextView extraEmailText;

    private SendEmailInvite sendEmailInvite;

    /**
     * Supplies the allowed-domain list and the formatted names for the domain error message; it is
     * read on every click with a well-formed address, so it must be set before then.
     */
    private InviteEmailValidation inviteEmailValidation = null;

    /**
     * Passed unchanged with the address to the invite request; stays empty unless setChallengeId
     * is called.
     */
    private String challengeId = "";

    /**
     * Mirror of the e-mail field, refreshed by the text watcher, so click handlers and the success
     * message read the latest text without querying the view.
     */
    private String enteredEmail = "";

    public InviteUserDialog(@NonNull Context context) {
        super(context);

        sendEmailInvite = new SendEmailInvite();
    }

    public void setInviteEmailValidation(InviteEmailValidation inviteEmailValidation) {
        this.inviteEmailValidation = inviteEmailValidation;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // Inflated without a parent because setContentView attaches it to the dialog window.
        View v = inflater.inflate(R.layout.invite_user_dialog, null,  false);
        setContentView(v);

        title = v.findViewById(R.id.title);
        emailEditText = v.findViewById(R.id.email_edit_text);
        inviteButton = v.findViewById(R.id.email_button);
        cancel = v.findViewById(R.id.cancel);
        extraEmailText = v.findViewById(R.id.bad_email_text);

        // Wording and app name are picked from the App flags once at creation, so the title does
        // not change while the dialog is open.
        title.setText("Enter your " + (App.isRuncoach() ? "friend's" : "colleague's")
                        + " e-mail address\nbelow to invite them to "
                        + (App.isRunnersWorld() ? "My Run Plan!" : App.isRuncoach() ? "Runcoach!" : "Movecoach!"));

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(inviteButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(cancel, FontManager.FONTAWESOME);
        FontManager.setTypeface(emailEditText, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(extraEmailText, FontManager.OPENSANS_REGULAR);

        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Starts the field empty as an editable buffer; the watcher is attached after this, so the
        // reset does not trigger it.
        emailEditText.setText("", TextView.BufferType.EDITABLE);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                enteredEmail = s.toString();

                if (!enteredEmail.isEmpty()) {
                    enableInviteButton();
                } else {
                    disableInviteButton();
                }
            }
        });

        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the Done action hides the keyboard; returning false also leaves the action
                // to the editor's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }

                return false;
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another check or request while this
                // one runs. The malformed path and both sendInvite callbacks re-enable it. On a
                // domain mismatch it stays disabled until the next edit fires the text watcher.
                inviteButton.setEnabled(false);

                if (!isValidEmail(enteredEmail)) {
                    showMalformedEmailText();
                    inviteButton.setEnabled(true);
                } else {
                    String domain = enteredEmail.substring(enteredEmail.indexOf("@"), enteredEmail.length());
                    List<String> domainList = inviteEmailValidation.getDomainList();

                    // An empty list accepts any domain. Otherwise the first case-insensitive match
                    // sends the invite and returns, and leaving the loop means no entry matched.
                    if (!domainList.isEmpty()) {
                        for (String allowedDomain : domainList) {
                            if (domain.equalsIgnoreCase(allowedDomain)) {
                                sendInvite();
                                return;
                            }
                        }

                        showBadDomainText();
                    } else {
                        sendInvite();
                    }
                }

            }
        });

        // Back presses and outside taps do not close the dialog, so the cancel view is the only
        // way out.
        setCancelable(false);
    }

    /**
     * Runs the invite request on the io scheduler and delivers its result on the main thread,
     * where views may be touched. Both callbacks check isShowing, so nothing is updated after the
     * dialog has been dismissed. Both re-enable the button so the user can try again.
     */
    private void sendInvite() {
        sendEmailInvite.execute(enteredEmail, challengeId).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<BooleanResultWithError>() {
                    @Override
                    public void call(BooleanResultWithError booleanResultWithError) {
                        if (isShowing()) {
                            inviteButton.setEnabled(true);
                            if (booleanResultWithError.result) {
                                // Shown before the field is cleared because the message formats
                                // enteredEmail, which the clear resets to empty through the
                                // watcher; the clear also disables the button again.
                                showSuccessfulInviteText();
                                emailEditText.setText("");
                            } else {
                                showUnsuccessfulInviteText(booleanResultWithError.errorMessage);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A thrown error shows a fixed retry-later message, while a false result
                        // shows the result's own error message.
                        if (isShowing()) {
                            showUnsuccessfulInviteText("Unable to invite at this time, please try again later.");
                            inviteButton.setEnabled(true);
                        }
                    }
                });
    }

    private void showMalformedEmailText() {
        extraEmailText.setText(App.getContext().getString(R.string.malformed_email_text));
        extraEmailText.setVisibility(View.VISIBLE);
    }

    /**
     * With fewer than three allowed domains, their names are put into the message via
     * getNamesFormatted; with three or more, a generic message is shown. For example, a two-entry
     * list gets the specific text.
     */
    private void showBadDomainText() {
        if (inviteEmailValidation.getDomainList().size() < 3) {
            extraEmailText.setText(App.getContext().getString(R.string.bad_domain_email_text_specific, inviteEmailValidation.getNamesFormatted()));
        } else {
            extraEmailText.setText(App.getContext().getString(R.string.bad_domain_email_text));
        }

        extraEmailText.setVisibility(View.VISIBLE);
    }

    private void showUnsuccessfulInviteText(String error) {
        extraEmailText.setText(error);
        extraEmailText.setVisibility(View.VISIBLE);
    }

    private void showSuccessfulInviteText() {
        extraEmailText.setText(String.format(App.getContext().getString(R.string.successful_email_invite), enteredEmail));
        extraEmailText.setVisibility(View.VISIBLE);
    }

    private void enableInviteButton() {
        inviteButton.setEnabled(true);
        inviteButton.setAlpha(1.0f);
    }

    /**
     * Dimming to 30% opacity gives a visual cue alongside the disabled state.
     */
    private void disableInviteButton() {
        inviteButton.setEnabled(false);
        inviteButton.setAlpha(0.3f);
    }

    /**
     * Null or empty input is rejected before the platform e-mail pattern is matched against the
     * whole string.
     */
    private boolean isValidEmail(String target) {
        return TextUtils.isEmpty(target) ? false : Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * Sizes the window from the current display metrics on every start. For example, a 1080 by
     * 1920 pixel display gives a 972 by 1152 window, and the int cast drops any fraction.
     */
    @Override
    protected void onStart() {
        super.onStart();

        DisplayMetrics metrics = new DisplayMetrics();

        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = (int)(metrics.widthPixels * WIDTH_RATIO);
        lp.height = (int)(metrics.heightPixels * HEIGHT_RATIO);

        getWindow().setAttributes(lp);

        // Let the soft keyboard show for the e-mail field
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
