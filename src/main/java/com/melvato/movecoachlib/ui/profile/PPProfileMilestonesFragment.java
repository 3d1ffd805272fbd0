/*
 * Shows up to four milestone badges: newInstance stores four image paths in the fragment
 * arguments, and onCreateView loads each non-empty path into its matching badge view with Glide. A
 * missing or empty badge leaves its image view as the layout defines it, so passing empty strings
 * shows fewer than four badges.
 */
package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;

public class PPProfileMilestonesFragment extends Fragment {
    private static final String TAG = PPProfileMilestonesFragment.class.getSimpleName();
    private static final String ARG_BADGE1 = "ARG_BADGE1";
    private static final String ARG_BADGE2 = "ARG_BADGE2";
    private static final String ARG_BADGE3 = "ARG_BADGE3";
    private static final String ARG_BADGE4 = "ARG_BADGE4";

    /**
     * Badges map by position, badge1 to R.id.badge1 and so on, and any of them may be null or
     * empty.
     */
    public static PPProfileMilestonesFragment newInstance(String badge1, String badge2, String badge3, String badge4) {
        PPProfileMilestonesFragment frag = new PPProfileMilestonesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_BADGE1, badge1);
        args.putString(ARG_BADGE2, badge2);
        args.putString(ARG_BADGE3, badge3);
        args.putString(ARG_BADGE4, badge4);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ppprofile_milestones, container, false);

        // The "" default covers both a missing key and a null value, so the length checks below
        // never see null.
        String badge1 = getArguments().getString(ARG_BADGE1, "");
        String badge2 = getArguments().getString(ARG_BADGE2, "");
        String badge3 = getArguments().getString(ARG_BADGE3, "");
        String badge4 = getArguments().getString(ARG_BADGE4, "");

        // An empty path skips loading; with "a.png", "", "", "" only badge1 gets an image.
        if (badge1.length() > 0) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.badge1);
            // The path and the base URL go to App.fullUrl, and Glide loads the result
            // asynchronously.
            Glide.with(getContext()).load(App.fullUrl(badge1, RuncoachAPI.API_BASE_URL)).into(imageView);
        }

        if (badge2.length() > 0) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.badge2);
            Glide.with(getContext()).load(App.fullUrl(badge2, RuncoachAPI.API_BASE_URL)).into(imageView);
        }

        if (badge3.length() > 0) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.badge3);
            Glide.with(getContext()).load(App.fullUrl(badge3, RuncoachAPI.API_BASE_URL)).into(imageView);
        }

        if (badge4.length() > 0) {
            ImageView imageView = (ImageView) rootView.findViewById(R.id.badge4);
            Glide.with(getContext()).load(App.fullUrl(badge4, RuncoachAPI.API_BASE_URL)).into(imageView);
        }

        return rootView;
    }
}
