/*
 * Builds an alert dialog from values that the static factory stores in the fragment's arguments,
 * and passes the dialog's dismissal on to a listener held on the instance. The factory has to be
 * used, because onCreateDialog reads every value back from getArguments(). The listener is a plain
 * field rather than an argument, so it is not restored when the framework recreates the fragment.
 */
package com.melvato.movecoachlib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Shows an alert with an icon, title, message and a single button, and forwards its dismissal to an optional listener.
 * */
public final class AlertDialogFragment extends DialogFragment {

    //region fields
    private static final String ICON_KEY = "ICON_KEY";
    private static final String TITLE_KEY = "TITLE_KEY";
    private static final String MESSAGE_KEY = "MESSAGE_KEY";
    private static final String BUTTON_KEY = "BUTTON_KEY";

    /**
     * May be null; onDismiss checks it before calling.
     */
    public DialogInterface.OnDismissListener onDismissListener;
    //endregion

    //region factory constructor
    public static AlertDialogFragment newInstance(int iconRID, CharSequence title, CharSequence message,
                                                  CharSequence okButtonText, DialogInterface.OnDismissListener onDismissListener) {
        AlertDialogFragment fragment = new AlertDialogFragment();

        // Values go in the arguments Bundle so they survive the fragment being recreated, unlike
        // plain fields.
        Bundle args = new Bundle();
        args.putInt(ICON_KEY, iconRID);
        args.putCharSequence(TITLE_KEY, title);
        args.putCharSequence(MESSAGE_KEY, message);
        args.putCharSequence(BUTTON_KEY, okButtonText);

        fragment.setArguments(args);
        fragment.onDismissListener = onDismissListener;

        return fragment;
    }
    //endregion factory constructor

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Fails with a NullPointerException if the fragment was built without newInstance, since
        // getArguments() is then null.
        int iconRID = getArguments().getInt(ICON_KEY);
        CharSequence title = getArguments().getCharSequence(TITLE_KEY);
        CharSequence message = getArguments().getCharSequence(MESSAGE_KEY);
        CharSequence okButtonText = getArguments().getCharSequence(BUTTON_KEY);

        return new AlertDialog.Builder(getActivity())
                .setIcon(iconRID)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okButtonText, null)
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The framework's own dismissal handling runs before the listener is told.
        super.onDismiss(dialog);

        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
