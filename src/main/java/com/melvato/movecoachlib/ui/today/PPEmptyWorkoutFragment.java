/*
 * Shows today's date and a message for a day with no workout, plus a button that opens the
 * add-goal page in a web view. The page address is built at click time from the current user's id,
 * so it uses whichever user is stored at that moment.
 */
package com.melvato.movecoachlib.ui.today;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

import org.joda.time.format.DateTimeFormat;

/**
 * Simple fragment to display an empty workout message
 */
public class PPEmptyWorkoutFragment extends Fragment {
    private static final String TAG = "PPEmptyWorkoutFragment";

    public PPEmptyWorkoutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ppempty_workout, container, false);

        TextView date = (TextView) v.findViewById(R.id.date);
        TextView message = (TextView) v.findViewById(R.id.empty_workout_message);
        Button button = (Button) v.findViewById(R.id.set_goal_button);

        FontManager.setTypeface(date, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(message, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(button, FontManager.OPENSANS_SEMIBOLD);

        // Uses the same assignment_date wrapper and month-day pattern as the completed workout
        // header.
        date.setText(getString(R.string.assignment_date, App.dateToday().toString(DateTimeFormat.forPattern("MMMM d"))));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "Set new goal");
                // ADD_GOAL_URL is a format string whose placeholder takes the user id. getUser()
                // must return a user here, or the field access throws.
                String url = String.format(RuncoachAPI.ADD_GOAL_URL, SharedPrefs.getUser().userId);
                PPWebViewActivity.startActivity(getActivity(), url, getString(R.string.set_goal_button), true, false);
            }
        });

        return v;
    }

}
