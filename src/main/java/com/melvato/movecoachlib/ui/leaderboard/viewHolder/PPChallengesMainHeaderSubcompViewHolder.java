/*
 * Binds the header row for a sub-company in the challenges list: a picture, a title, an optional
 * distance scale with progress bar, and a button that opens that sub-company's latest
 * achievements. The constructor looks up and styles the views once; setData refreshes them on each
 * bind. The show_thermometer resource flag decides whether handleProgressBarData sizes the bar or
 * the scale is hidden. Glide loads the picture from the API base URL plus a relative path. The
 * click listener captures officeId and the FragmentManager passed to that same setData call.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestSubcompAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderSubcompViewHolder extends RecyclerView.ViewHolder {

    /**
     * Fragment tag used when the button replaces the root frame.
     */
    private final static String TAG = PPChallengesMainHeaderSubcompViewHolder.class.getSimpleName();

    private ImageView execImage;
    private TextView teamLabel;
    private TextView title;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;
    private Button latestResultsButton;

    public PPChallengesMainHeaderSubcompViewHolder(View v) {
        super(v);
        execImage = (ImageView) v.findViewById(R.id.exec_image);
        teamLabel = (TextView) v.findViewById(R.id.team_label);
        title = (TextView) v.findViewById(R.id.title);
        thermometerMaxValue = (TextView) v.findViewById(R.id.thermometer_max_value);
        progressBarView = v.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = (ImageView) progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = (TextView) progressBarView.findViewById(R.id.progress_bar_text);
        latestResultsButton = (Button) v.findViewById(R.id.latest_results_button);
        FontManager.setTypeface(teamLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    /**
     * The argument order differs from the other header holders: fm comes before officeId and
     * imageUrl, so callers must pass them in this order. imageUrl is a path relative to the API
     * base URL.
     */
    public void setData(final Context context, String title, final double thermometerMaxValue, final double progress, final double percentComplete, final FragmentManager fm, final String officeId, String imageUrl) {
        this.title.setText(title);
        Resources res = context.getResources();
        boolean showThermometer = res.getBoolean(R.bool.show_thermometer);
        if (showThermometer) {
            this.thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thermometerMaxValue) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, thermometerMaxValue, progress, percentComplete);
        } else {
            // Hiding keeps the scale label's space in the row, while the bar is removed from
            // layout entirely.
            this.thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }
        // The picture goes into the view with id exec_image; Glide fetches it asynchronously, so
        // the rest of the row shows first.
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + imageUrl).into(execImage);
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                // officeId is the identifier handed to the sub-company achievements fragment.
                transaction.replace(R.id.root_frame, LatestSubcompAchievementsFragment.newInstance(officeId), TAG);
                transaction.commit();
            }
        });
    }

    private void handleProgressBarData(Context context, double thermometerMaxValue, double progress, double percentComplete) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        final float scale = context.getResources().getDisplayMetrics().density;

        // The label shows the distance reached, with the unit picked from the user's metric
        // setting.
        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progress) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
        Rect bounds = new Rect();
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        int textViewTextWidth = Math.abs(bounds.width());
        // At density 1.5 the 32 dp of padding becomes (int)(48 + 0.5) = 48 px, added to the
        // measured text width.
        int textViewTextWidthWithMargins8dp = textViewTextWidth + (int) ((8 + 8 + 8 + 8) * scale + 0.5f);

        int progressBarWidthDp = (int) ((screenWidthDp - 16) * ((percentComplete > 100 ? 100 : percentComplete) / 100)); // margins 8 dp
        // Adding 0.5 before the int cast rounds to the nearest pixel: 100 dp at density 1.5 gives
        // 150.5, which becomes 150 px.
        int progressBarWidthPx = (int) (progressBarWidthDp * scale + 0.5f);
        if (progressBarWidthPx < textViewTextWidthWithMargins8dp) {
            progressBarWidthPx = textViewTextWidthWithMargins8dp;
        }
        progressBarForeground.getLayoutParams().width = progressBarWidthPx;
        progressBarForeground.requestLayout();

        // Both views are given the same width, then re-laid out so the label sits over the filled
        // part of the bar.
        progressBarText.getLayoutParams().width = progressBarWidthPx;
        progressBarText.requestLayout();
    }
}
