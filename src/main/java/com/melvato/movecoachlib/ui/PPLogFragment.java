/*
 * Offers six buttons, and each one starts PPAddEditWorkoutActivity in add mode for one activity
 * type on the fragment's date. newInstance stores the date and a hide-decorations flag in the
 * arguments. onCreateView reads the date, defaulting to App.today(), and wires every button to
 * doClick with a fixed type string. onAttach picks up the host as the listener when it implements
 * PPLogFragmentListener; otherwise the listener stays null and clicks still start the add
 * activity.
 */
package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Shows buttons for logging a workout of a given activity type
 */
public class PPLogFragment extends Fragment {
    private static final String TAG = "PPLogFragment";

    private static final String ARG_DATE = "ARG_DATE";
    private static final String ARG_HIDE_DECORATIONS = "ARG_HIDE_DECORATIONS";

    private String mDate;

    public static PPLogFragment newInstance(String date) {
        // The single-argument form passes false for hideDecoration.
        return newInstance(date, false);
    }

    public static PPLogFragment newInstance(String date, boolean hideDecoration) {
        PPLogFragment fragment = new PPLogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        args.putBoolean(ARG_HIDE_DECORATIONS, hideDecoration);
        fragment.setArguments(args);
        return fragment;
    }

    /** the listener for this fragment's events */
    private PPLogFragmentListener mListener;

    public PPLogFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v =  inflater.inflate(R.layout.fragment_pplog, container, false);
        // The default applies when the argument is missing or null, so newInstance(null) logs for
        // today.
        mDate = getArguments().getString(ARG_DATE, App.today());

        FontManager.setTypeface(v, FontManager.OPENSANS_BOLD);

        // The type strings run, walk, cycle, swim, crosstrain and class are passed to the add
        // activity unchanged.
        v.findViewById(R.id.log_run_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick("run");
            }
        });

        v.findViewById(R.id.log_walk_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick("walk");
            }
        });

        v.findViewById(R.id.log_cycle_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick("cycle");
            }
        });

        v.findViewById(R.id.log_swim_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick("swim");
            }
        });

        v.findViewById(R.id.log_crosstrain_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick("crosstrain");
            }
        });

        v.findViewById(R.id.log_class_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doClick("class");
            }
        });

        return v;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement the interface leaves mListener null, and instanceof is
        // false for null as well.
        if(activity instanceof PPLogFragmentListener) {
            mListener = (PPLogFragmentListener) activity;
        }
    }

    /**
     * Starts a PPAddEditWorkoutActivity
     */
    private void doClick(String activityType) {
        // The add activity is requested before the listener is told, so the listener runs after
        // startActivityForAdd returns.
        PPAddEditWorkoutActivity.startActivityForAdd(getActivity(), mDate, activityType);

        if(mListener != null) {
            mListener.onStartActivityForAdd();
        }
    }

    /**
     * An interface that should be implemented by the activity containing this fragment. Provides
     * a way for this fragment to communicate back to the activity
     */
    public interface PPLogFragmentListener {
        /**
         * Called once per button click, right after the add activity has been requested.
         */
        void onStartActivityForAdd();
    }
}
