/*
 * Builds a two-button confirmation alert from an icon, title, message and button texts, with
 * caller-supplied click listeners. newInstance puts the icon and texts in the arguments Bundle and
 * stores the listeners in public fields, and onCreateDialog reads both back when the alert is
 * built.
 */
package com.melvato.movecoachlib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * <pre>
 *
 *         A dialog for prompting the user to confirm a decision
 *
 * </pre>
 */
public final class PromptDialogFragment extends DialogFragment {

    private static final String ICON_KEY = "ICON_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String OK_BUTTON_KEY = "OK_BUTTON_KEY";
    private static final String CANCEL_BUTTON_KEY = "CANCEL_BUTTON_KEY";

    /**
     * The listeners live only in these fields, not in the arguments, and go straight to the
     * alert's positive and negative buttons; a null listener leaves that button to just dismiss
     * the dialog.
     */
    public DialogInterface.OnClickListener onOkButton;
    public DialogInterface.OnClickListener onCancelButton;

    /**
     * Factory method to generate a new instance of the fragment.
     */
    public static PromptDialogFragment newInstance(int iconResourceId,
                                                              CharSequence titleText,
                                                              CharSequence messageText,
                                                              CharSequence okButtonText,
                                                              CharSequence cancelButtonText,
                                                              DialogInterface.OnClickListener onOkButton,
                                                              DialogInterface.OnClickListener onCancelButton) {

        final PromptDialogFragment confirmDialogFragment = new PromptDialogFragment();

        final Bundle arguments = new Bundle();
        arguments.putInt(ICON_KEY, iconResourceId);
        arguments.putCharSequence(TITLE_KEY, titleText);
        arguments.putCharSequence(MESSAGE_KEY, messageText);
        arguments.putCharSequence(OK_BUTTON_KEY, okButtonText);
        arguments.putCharSequence(CANCEL_BUTTON_KEY, cancelButtonText);
        confirmDialogFragment.setArguments(arguments);

        confirmDialogFragment.onOkButton = onOkButton;
        confirmDialogFragment.onCancelButton = onCancelButton;

        return confirmDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Each value comes from the Bundle set in newInstance; a missing key gives 0 for the icon
        // and null for any text.
        final int iconResourceId = getArguments().getInt(ICON_KEY);
        final CharSequence titleText = getArguments().getCharSequence(TITLE_KEY);
        final CharSequence messageText = getArguments().getCharSequence(MESSAGE_KEY);
        final CharSequence okButtonText = getArguments().getCharSequence(OK_BUTTON_KEY);
        final CharSequence cancelButtonText = getArguments().getCharSequence(CANCEL_BUTTON_KEY);

        return new AlertDialog.Builder(getActivity())
                        .setIcon(iconResourceId)
                        .setTitle(titleText)
                        .setMessage(messageText)
                        .setPositiveButton(okButtonText, onOkButton)
                        .setNegativeButton(cancelButtonText, onCancelButton).create();
    }
}
