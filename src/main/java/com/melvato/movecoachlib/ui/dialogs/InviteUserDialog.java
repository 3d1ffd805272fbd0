/*
 * Collects an email address, checks its format and, optionally, its domain, then sends an invite
 * for challengeId through SendEmailInvite on an io thread. setInviteEmailValidation must be called
 * before a well-formed address is submitted, because the domain check dereferences it. Every
 * status, error and success message shares the single extraEmailText view. The window is sized in
 * onStart to fractions of the screen.
 */
package com.melvato.movecoachlib.ui.dialogs;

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
     * Fractions of the display size applied in onStart. For example, a 1080x1920 screen gives a
     * 972 by 1152 pixel window.
     */
    private final double HEIGHT_RATIO = 0.6;
    private final double WIDTH_RATIO = 0.9;

    private TextView title;
    private EditText emailEditText;
    private Button inviteButton;
    private TextView cancel;
    private TextView extraEmailText;
    private InviteEmailValidation inviteEmailValidation;
    private SendEmailInvite sendEmailInvite;
    private String challengeId;

    /**
     * Mirrors the edit text through the watcher; the click handler and the success text read this
     * field instead of the view.
     */
    private String enteredEmail;

    /**
     * challengeId defaults to an empty string, which is what gets sent if setChallengeId is never
     * called.
     */
    public InviteUserDialog(@NonNull Context context) {
        super(context);
        inviteEmailValidation = null;
        challengeId = "";
        enteredEmail = "";
        sendEmailInvite = new SendEmailInvite();
    }

    public void setInviteEmailValidation(InviteEmailValidation validation) {
        this.inviteEmailValidation = validation;
    }

    public void setChallengeId(String challengeId) {
        this.challengeId = challengeId;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.invite_user_dialog, null, false);
        setContentView(v);

        title = (TextView) v.findViewById(R.id.title);
        emailEditText = (EditText) v.findViewById(R.id.email_edit_text);
        inviteButton = (Button) v.findViewById(R.id.email_button);
        cancel = (TextView) v.findViewById(R.id.cancel);
        extraEmailText = (TextView) v.findViewById(R.id.bad_email_text);

        // isRunnersWorld is checked before isRuncoach for the app name, while the friend/colleague
        // wording depends only on isRuncoach.
        title.setText("Enter your " + (App.isRuncoach() ? "friend's" : "colleague's") + " e-mail address\n" +
                      "below to invite them to " +
                      (App.isRunnersWorld() ? "My Run Plan!" : (App.isRuncoach() ? "Runcoach!" : "Movecoach!")));

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(inviteButton, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(cancel, FontManager.FONTAWESOME);
        FontManager.setTypeface(emailEditText, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(extraEmailText, FontManager.OPENSANS_REGULAR);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dismiss();
            }
        });

        // This runs before the watcher is added, so it does not trigger it, and the button keeps
        // its layout state until the first edit.
        emailEditText.setText("", TextView.BufferType.EDITABLE);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Nothing here
            }

            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Nothing here
            }

            // Fires on every edit. Any non-empty text enables the button at full opacity, and
            // clearing the field disables it and dims it to 0.3.
            @Override public void afterTextChanged(Editable s) {
                enteredEmail = s.toString();
                if (!enteredEmail.isEmpty()) {
                    enableInviteButton();
                } else {
                    disableInviteButton();
                }
            }
        });

        // Returning false lets the default editor action handling still run after the keyboard
        // state is set to hidden.
        emailEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                return false;
            }
        });

        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The button is disabled during processing to block repeat taps. A malformed
                // address re-enables it here and sendInvite's callbacks re-enable it. A domain
                // mismatch leaves it disabled until the watcher re-enables it on the next edit.
                inviteButton.setEnabled(false);
                if (!isValidEmail(enteredEmail)) {
                    showMalformedEmailText();
                    inviteButton.setEnabled(true);
                } else {
                    String domain = enteredEmail.substring(enteredEmail.indexOf("@") + 1, enteredEmail.length());
                    List<String> domainList = inviteEmailValidation.getDomainList();
                    // An empty domain list accepts any well-formed address.
                    if (!domainList.isEmpty()) {
                        for (String validDomain : domainList) {
                            if (domain.equalsIgnoreCase(validDomain)) {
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

        this.setCancelable(false);
    }

    /**
     * Both callbacks check isShowing, so a response arriving after dismissal leaves the views
     * alone. On success the message is built before the field is cleared, because clearing fires
     * the watcher, which empties enteredEmail and disables the button again.
     */
    private void sendInvite() {
        sendEmailInvite.execute(enteredEmail, challengeId)
                       .subscribeOn(Schedulers.io())
                       .observeOn(AndroidSchedulers.mainThread())
                       .subscribe(new Action1<BooleanResultWithError>() {
                           @Override public void call(BooleanResultWithError booleanResultWithError) {
                               if (isShowing()) {
                                   inviteButton.setEnabled(true);
                                   if (booleanResultWithError.result) {
                                       showSuccessfulInviteText();
                                       emailEditText.setText("");
                                   } else {
                                       showUnsuccessfulInviteText(booleanResultWithError.errorMessage);
                                   }
                               }
                           }
                       }, new Action1<Throwable>() {
                           @Override public void call(Throwable throwable) {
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

    private void showBadDomainText() {
        // With fewer than three allowed domains, the message names them through getNamesFormatted;
        // otherwise it uses a generic message.
        if (inviteEmailValidation.getDomainList().size() < 3) {
            extraEmailText.setText(App.getContext().getString(R.string.bad_domain_email_text_specific,
                                                              inviteEmailValidation.getNamesFormatted()));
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
        // The string resource is formatted with the address that was just invited.
        extraEmailText.setText(String.format(App.getContext().getString(R.string.successful_email_invite), enteredEmail));
        extraEmailText.setVisibility(View.VISIBLE);
    }


    private void enableInviteButton() {
        inviteButton.setEnabled(true);
        inviteButton.setAlpha(1.0f);
    }

    private void disableInviteButton() {
        inviteButton.setEnabled(false);
        inviteButton.setAlpha(0.3f);
    }

    /**
     * Empty text fails early; otherwise the whole string must match the platform's EMAIL_ADDRESS
     * pattern, not just part of it.
     */
    private boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * The size is applied here, once the window exists, by copying the current attributes and
     * overriding only width and height.
     */
    @Override protected void onStart() {
        super.onStart();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(getWindow().getAttributes());
        lp.width = (int) (metrics.widthPixels * WIDTH_RATIO);
        lp.height = (int) (metrics.heightPixels * HEIGHT_RATIO);
        getWindow().setAttributes(lp);
        // Clearing these flags lets the EditText take focus and bring up the soft keyboard inside
        // the AlertDialog window.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                               WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }
}
