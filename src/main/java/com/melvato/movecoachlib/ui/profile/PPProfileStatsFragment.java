package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.FontManager;

/**
 * Simple fragment to display stats
 *
 * Use the {@link PPProfileStatsFragment#newInstance} factory method to
 * create an instance of this fragment.
 * <p/>
 */
public class PPProfileStatsFragment extends Fragment {
    /**
     * Not referenced in this class.
     */
    private static final String TAG = "PPProfileStatsFragment";

    /**
     * Every value is passed as an already formatted string. This fragment does no number
     * formatting or unit choice.
     */
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_STAT_1 = "ARG_STAT_1";
    private static final String ARG_STAT_1_LABEL = "ARG_STAT_1_LABEL";
    private static final String ARG_STAT_2 = "ARG_STAT_2";
    private static final String ARG_STAT_2_LABEL = "ARG_STAT_2_LABEL";

    /**
     * The framework recreates fragments through this constructor, so title and stats must be
     * passed in the arguments bundle by newInstance.
     */
    public PPProfileStatsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param title Title of stats section
     * @param stat1 First stat
     * @param stat1Label Label of first stat
     * @param stat2 Second stat
     * @param stat2Label Label of second stat
     * @return A new instance of fragment PPProfileStatsFragment.
     */
    public static PPProfileStatsFragment newInstance(String title, String stat1, String stat1Label,
                                                     String stat2, String stat2Label) {
        // Any argument may be null. It is stored as is, and the matching text view receives null.
        PPProfileStatsFragment fragment = new PPProfileStatsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_STAT_1, stat1);
        args.putString(ARG_STAT_1_LABEL, stat1Label);
        args.putString(ARG_STAT_2, stat2);
        args.putString(ARG_STAT_2_LABEL, stat2Label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ppprofile_stats, container, false);
        // Assumes the fragment came from newInstance. Bundle.getString returns null for a key that
        // was never put.
        String title = getArguments().getString(ARG_TITLE);
        String stat1 = getArguments().getString(ARG_STAT_1);
        String stat1Label = getArguments().getString(ARG_STAT_1_LABEL);
        String stat2 = getArguments().getString(ARG_STAT_2);
        String stat2Label = getArguments().getString(ARG_STAT_2_LABEL);

        TextView titleText = (TextView) v.findViewById(R.id.title);
        TextView stat1Text = (TextView) v.findViewById(R.id.stat1);
        TextView stat1LabelText = (TextView) v.findViewById(R.id.stat1_label);
        TextView stat2Text = (TextView) v.findViewById(R.id.stat2);
        TextView stat2LabelText = (TextView) v.findViewById(R.id.stat2_label);

        FontManager.setTypeface(titleText, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(stat1Text, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(stat1LabelText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(stat2Text, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(stat2LabelText, FontManager.OPENSANS_REGULAR);

        // Values are shown exactly as given, in the order title, stat 1 and label, stat 2 and
        // label.
        titleText.setText(title);
        stat1Text.setText(stat1);
        stat1LabelText.setText(stat1Label);
        stat2Text.setText(stat2);
        stat2LabelText.setText(stat2Label);

        return v;
    }


}
