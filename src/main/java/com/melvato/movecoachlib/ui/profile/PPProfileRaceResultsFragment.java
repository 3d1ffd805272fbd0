/*
 * Shows one race result card. newInstance stores the title, date, medal image path, distance, time
 * and pace as strings in the arguments. onCreateView reads them back, substitutes zero
 * placeholders for an empty time or pace, sets fonts and text, and either loads the medal or hides
 * its view. Every value arrives as a preformatted string, and the fragment does no conversion or
 * arithmetic on any of them.
 */
package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.util.FontManager;

public class PPProfileRaceResultsFragment extends Fragment {
    private static final String TAG = PPProfileMilestonesFragment.class.getSimpleName();
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_DATE = "ARG_DATE";
    private static final String ARG_MEDAL = "ARG_MEDAL";
    private static final String ARG_DISTANCE = "ARG_DISTANCE";
    private static final String ARG_TIME = "ARG_TIME";
    private static final String ARG_PACE = "ARG_PACE";

    /**
     * time, pace and medal must be non-null because onCreateView calls length() on them, while
     * title, date and distance are shown exactly as given.
     */
    public static PPProfileRaceResultsFragment newInstance(String title, String date, String medal, String distance, String time, String pace) {
        PPProfileRaceResultsFragment frag = new PPProfileRaceResultsFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_DATE, date);
        args.putString(ARG_MEDAL, medal);
        args.putString(ARG_DISTANCE, distance);
        args.putString(ARG_TIME, time);
        args.putString(ARG_PACE, pace);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ppprofile_race_results, container, false);

        String title = getArguments().getString(ARG_TITLE);
        String date = getArguments().getString(ARG_DATE);
        String medal = getArguments().getString(ARG_MEDAL);
        String distance = getArguments().getString(ARG_DISTANCE);
        String time = getArguments().getString(ARG_TIME);
        String pace = getArguments().getString(ARG_PACE);

        // An empty time becomes "0:00:00" and an empty pace "0:00", so the stat fields never
        // appear blank.
        if(time.length() == 0 ){
            time = "0:00:00";
        }
        if(pace.length() ==0){
            pace = "0:00";
        }
        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        TextView dateView = (TextView) rootView.findViewById(R.id.date);
        ImageView medalView = (ImageView) rootView.findViewById(R.id.medal);
        View raceStatsView = rootView.findViewById(R.id.race_stats);
        TextView distanceView = (TextView) rootView.findViewById(R.id.distance);
        TextView timeView = (TextView) rootView.findViewById(R.id.time);
        TextView paceView = (TextView) rootView.findViewById(R.id.pace);

        FontManager.setTypeface(titleView, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(dateView, FontManager.OPENSANS_REGULAR);
        // The font goes to the race_stats container rather than to each of the three stat text
        // views.
        FontManager.setTypeface(raceStatsView, FontManager.OPENSANS_REGULAR);

        titleView.setText(title);
        dateView.setText(date);
        distanceView.setText(distance);
        timeView.setText(time);
        paceView.setText(pace);

        // With no medal path the view becomes INVISIBLE rather than GONE, so it still takes up its
        // space in the layout.
        if (medal.length() > 0) {
            Glide.with(getContext()).load(App.fullUrl(medal, RuncoachAPI.API_BASE_URL)).into(medalView);
        } else {
            medalView.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }
}
