/*
 * Lets the user pick run, walk or cycle for a free workout and pushes that choice to
 * PPMainActivity. Each button tints itself as pressed and the other two as unpressed, then calls
 * setSelected. setSelected marks the matching button and label, records mSelected, and builds a
 * free ScheduledWorkout and a tab title for the activity. The first selection is made in
 * onActivityCreated, taken from saved state if there is any, otherwise from the stored user's
 * athlete type, with run as the default. onSaveInstanceState keeps mSelected across recreation.
 */
package com.melvato.movecoachlib.ui;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.CustomTypefaceSpan;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Shows the free moves UI: Go buttons to start a free moves workout
 */
public class PPFreeMoveFragment extends Fragment {
    private static final String TAG = "PPFreeMoveFragment";
    private static final String STATE_SELECTED = "STATE_SELECTED";

    /**
     * These codes are what mSelected and the saved bundle hold, and setSelected maps them to
     * athlete types and tab titles.
     */
    private static final int SELECTED_RUN = 1;
    private static final int SELECTED_WALK = 2;
    private static final int SELECTED_CYCLE = 3;

    ImageButton mRunButton;
    TextView mRunLabel;

    ImageButton mWalkButton;
    TextView mWalkLabel;

    ImageButton mCycleButton;
    TextView mCycleLabel;

    /**
     * The value stays 0 until setSelected runs, so state saved before any selection, for example
     * when no user is stored, records 0.
     */
    private int mSelected = 0;

    public PPFreeMoveFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ppfree_move, container, false);

        TextView titleTextView      = (TextView) v.findViewById(R.id.freemove_title);
        TextView freemoveTextView   = (TextView) v.findViewById(R.id.freemove_text);

        mRunButton                  = (ImageButton) v.findViewById(R.id.run_button);
        mRunLabel                   = (TextView) v.findViewById(R.id.run_label);

        mWalkButton                 = (ImageButton) v.findViewById(R.id.walk_button);
        mWalkLabel                  = (TextView) v.findViewById(R.id.walk_label);

        mCycleButton                = (ImageButton) v.findViewById(R.id.cycle_button);
        mCycleLabel                 = (TextView) v.findViewById(R.id.cycle_label);

        FontManager.setTypeface(titleTextView, R.font.free_workout);
        FontManager.setTypeface(mRunLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mWalkLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mCycleLabel, FontManager.OPENSANS_BOLD);

        // A regular typeface covers the whole text first, and the bold and color spans are then
        // laid over the word GO.
        SpannableStringBuilder sb = new SpannableStringBuilder(freemoveTextView.getText().toString());
        Typeface OpenSansRegular = FontManager.getTypeface(FontManager.OPENSANS_REGULAR);
        sb.setSpan(new CustomTypefaceSpan("", OpenSansRegular), 0, sb.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        // Only the first GO is styled. For example, in "Tap GO" goIndex is 4 and the spans cover
        // characters 4 to 6.
        int goIndex = freemoveTextView.getText().toString().indexOf("GO");
        Typeface OpenSansBold = FontManager.getTypeface(FontManager.OPENSANS_BOLD);
        sb.setSpan(new CustomTypefaceSpan("", OpenSansBold), goIndex, goIndex + 2,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // The color comes from the application context's resources, not from the fragment's own.
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.free_workout_go));
        sb.setSpan(colorSpan, goIndex, goIndex + 2,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        freemoveTextView.setText(sb);

        mRunButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setImageTintList needs API 21, so on older devices only the selected state set
                // by setSelected changes.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mRunButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_pressed)));
                    mWalkButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_unpressed)));
                    mCycleButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_unpressed)));
                }
                setSelected(SELECTED_RUN);
            }
        });

        // This follows the same pattern as the run button: it tints itself pressed, tints the
        // other two unpressed, then selects walk.
        mWalkButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mWalkButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_pressed)));
                    mRunButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_unpressed)));
                    mCycleButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_unpressed)));
                }
                setSelected(SELECTED_WALK);
            }
        });

        // This follows the same pattern for cycling, with walk and run tinted unpressed.
        mCycleButton.setOnClickListener(new ImageButton.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mCycleButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_pressed)));
                    mWalkButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_unpressed)));
                    mRunButton.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.free_workout_button_unpressed)));
                }
                setSelected(SELECTED_CYCLE);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        UserProfile user = SharedPrefs.getUser();
        // Without a stored user, nothing is selected and the activity receives no free workout.
        if(user != null) {
            int selected = SELECTED_RUN;
            if(savedInstanceState == null) {
                // Any other athlete type, such as Runner, keeps the run default.
                if(user.athleteType.equals("Walker")) {
                    selected = SELECTED_WALK;
                } else if(user.athleteType.equals("Cyclist")) {
                    selected = SELECTED_CYCLE;
                }
            } else {
                // getInt returns 0 when the key is missing, and a 0 that was saved before any
                // selection is restored as is.
                selected = savedInstanceState.getInt(STATE_SELECTED);
            }
            setSelected(selected);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED, mSelected);
    }

    /**
     * Updates the fragments selected state depending on which button is selected
     *
     * @param buttonChoice the button to set as active
     */
    private void setSelected(int buttonChoice) {
        // For codes 1 to 3 exactly one button and label pair ends up selected; any other code
        // leaves all six unselected.
        mSelected = buttonChoice;
        mRunButton.setSelected(buttonChoice == SELECTED_RUN);
        mRunLabel.setSelected(buttonChoice == SELECTED_RUN);
        mWalkButton.setSelected(buttonChoice == SELECTED_WALK);
        mWalkLabel.setSelected(buttonChoice == SELECTED_WALK);
        mCycleButton.setSelected(buttonChoice == SELECTED_CYCLE);
        mCycleLabel.setSelected(buttonChoice == SELECTED_CYCLE);

        // For an unknown code such as 0, both strings stay empty, and a free workout is still
        // created with an empty athlete type.
        String athleteType = "";
        String tabTitle = "";
        if (buttonChoice == SELECTED_RUN) {
            athleteType = "Runner";
            tabTitle = "FREE RUN";
        } else if (buttonChoice == SELECTED_WALK) {
            athleteType = "Walker";
            tabTitle = "FREE WALK";
        } else if (buttonChoice == SELECTED_CYCLE) {
            athleteType = "Cyclist";
            tabTitle = "FREE BIKE";
        }

        // The host must be a PPMainActivity, or the casts that follow throw ClassCastException.
        ScheduledWorkout freeWorkout = ScheduledWorkout.createFreeWorkout(athleteType);
        ((PPMainActivity) getActivity()).setFreeWorkout(freeWorkout);
        ((PPMainActivity) getActivity()).setTabTitleForFreeMove(tabTitle);
    }
}
