/*
 * Shows one challenge card: newInstance stores a title, a contributed text and an image path in
 * the fragment arguments, and onCreateView reads them back, sets fonts and text on the inflated
 * layout, and loads the image with Glide. Keeping the values in arguments instead of fields lets
 * the platform rebuild the fragment with the same data.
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

public class PPProfileChallengesFragment extends Fragment {
    private static final String TAG = PPProfileChallengesFragment.class.getSimpleName();
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_CONTRIBUTED = "ARG_CONTRIBUTED";
    private static final String ARG_IMAGE = "ARG_IMAGE";

    /**
     * The three values are stored as given, so a null argument reaches its view or App.fullUrl
     * unchanged.
     */
    public static PPProfileChallengesFragment newInstance(String title, String contributed, String url) {
        PPProfileChallengesFragment frag = new PPProfileChallengesFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_CONTRIBUTED, contributed);
        args.putString(ARG_IMAGE, url);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ppprofile_challenges, container, false);

        // getArguments must be non-null here, which holds when the fragment is created through
        // newInstance.
        String title = getArguments().getString(ARG_TITLE);
        String contributed = getArguments().getString(ARG_CONTRIBUTED);
        String url = getArguments().getString(ARG_IMAGE);

        TextView titleView = (TextView) rootView.findViewById(R.id.title);
        TextView contributedView = (TextView) rootView.findViewById(R.id.contributed);
        ImageView imageView = (ImageView) rootView.findViewById(R.id.image);

        FontManager.setTypeface(titleView, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(contributedView, FontManager.OPENSANS_REGULAR);

        titleView.setText(title);
        contributedView.setText(contributed);

        // The stored path and the API base URL go to App.fullUrl, and Glide loads the result into
        // the image view asynchronously.
        Glide.with(getContext()).load(App.fullUrl(url, RuncoachAPI.API_BASE_URL)).into(imageView);

        return rootView;
    }
}
