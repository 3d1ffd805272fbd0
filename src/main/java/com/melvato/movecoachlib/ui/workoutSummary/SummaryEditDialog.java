/*
 * Lets the user rate a workout with one of three icons and type notes, then hands both to a
 * Callback on save. Clicks and edits only update the rating and notes fields. Nothing is reported
 * until save is pressed, and cancel discards both. The two fields are also written to and read
 * from the instance-state bundle, so they survive a state restore.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

public class SummaryEditDialog extends AlertDialog {

    /**
     * Receives the rating and notes on save; while it is null, the save button neither reports nor
     * closes the dialog.
     */
    private Callback callback;

    /**
     * 0 means no icon has been chosen; clicks set 1, 2 or 3 for the sad, meh and happy icons.
     */
    private int rating = 0;
    /**
     * Kept in step with the notes field by its text watcher.
     */
    private String notes = "";

    /**
     * Bundle keys under which notes and rating are stored in the saved instance state.
     */
    private static final String ARG_NOTES = "ARG_NOTES";
    private static final String ARG_RATING = "ARG_RATING";

    public SummaryEditDialog(@NonNull Context context) {
        super(context);
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.workout_summary_dialog, null,  false);
        setContentView(v);

        final TextView sadRating = v.findViewById(R.id.sad_rating);
        final TextView mehRating = v.findViewById(R.id.meh_rating);
        final TextView happyRating = v.findViewById(R.id.happy_rating);
        FontManager.setTypeface(sadRating, FontManager.FONTAWESOME);
        FontManager.setTypeface(mehRating, FontManager.FONTAWESOME);
        FontManager.setTypeface(happyRating, FontManager.FONTAWESOME);
        // Each icon click colours its own icon with the rating colour, greys the other two so only
        // one looks selected, and records its value.
        sadRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sadRating.setTextColor(getContext().getColor(R.color.summary_rating));
                mehRating.setTextColor(Color.parseColor("#999999"));
                happyRating.setTextColor(Color.parseColor("#999999"));

                rating = 1;
            }
        });

        mehRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mehRating.setTextColor(getContext().getColor(R.color.summary_rating));
                sadRating.setTextColor(Color.parseColor("#999999"));
                happyRating.setTextColor(Color.parseColor("#999999"));

                rating = 2;
            }
        });

        happyRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                happyRating.setTextColor(getContext().getColor(R.color.summary_rating));
                mehRating.setTextColor(Color.parseColor("#999999"));
                sadRating.setTextColor(Color.parseColor("#999999"));

                rating = 3;
            }
        });

        final TextView cancel = v.findViewById(R.id.cancel);
        final TextView save = v.findViewById(R.id.save);
        FontManager.setTypeface(cancel, FontManager.OPENSANS_SEMIBOLD);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Passes the fields as they are, so a save with no choice and no typing reports rating 0
        // and empty notes.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onSave(rating, notes);

                    dismiss();
                }
            }
        });

        final EditText notesEditText = v.findViewById(R.id.notes);
        // Starts empty; the watcher added next copies every change into notes and maps a null
        // editable to an empty string.
        notesEditText.setText("", TextView.BufferType.EDITABLE);
        notesEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                notes = s == null ? "" : s.toString();
            }
        });

        // Back presses and outside taps do not close it, so cancel or a save with a callback set
        // are the only ways out.
        setCancelable(false);
    }

    /**
     * Restores the two fields from the keys written by onSaveInstanceState; a null bundle leaves
     * the current values in place.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            notes = savedInstanceState.getString(ARG_NOTES);
            rating = savedInstanceState.getInt(ARG_RATING);
        }
    }

    /**
     * Adds the current notes and rating to the bundle built by the superclass, under the same keys
     * onRestoreInstanceState reads.
     */
    @Override
    public Bundle onSaveInstanceState() {
        Bundle outState = super.onSaveInstanceState();

        outState.putString(ARG_NOTES, notes);
        outState.putInt(ARG_RATING, rating);

        return outState;
    }


    /**
     * Implemented by the caller to receive the rating, from 0 to 3, and the notes text when save
     * is pressed.
     */
    public interface Callback {
        void onSave(int rating, String notes);
    }
}
