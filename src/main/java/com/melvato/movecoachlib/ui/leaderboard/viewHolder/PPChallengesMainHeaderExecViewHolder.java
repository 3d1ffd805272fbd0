/*
 * Binds the header row for an executive's team in the challenges list: the exec's picture, a
 * title, an optional distance scale with progress bar, and a button that opens that exec's latest
 * achievements. The constructor resolves and styles the views once, and setData fills them on each
 * bind. setData chooses between showing the scale, through handleProgressBarData, and hiding it,
 * based on the show_thermometer resource flag. It then starts the image load and installs a click
 * listener that captures execId and the FragmentManager from that same call.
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
import com.melvato.movecoachlib.ui.latestAchievements.LatestExecAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderExecViewHolder extends RecyclerView.ViewHolder {

    /**
     * Used as the fragment tag in the transaction the button commits.
     */
    private static final String TAG = PPChallengesMainHeaderExecViewHolder.class.getSimpleName();

    private ImageView execImage;
    private TextView teamLabel;
    private TextView title;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;
    private Button latestResultsButton;

    public PPChallengesMainHeaderExecViewHolder(View v) {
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
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    /**
     * execImageUrl is appended to the API base URL, so it has to be a path relative to that base;
     * execId is captured by the click listener and handed to the achievements fragment.
     */
    public void setData(final Context context, String title, final double thermometerMaxValue, final double progress, final double percentComplete, String execImageUrl, final String execId, final FragmentManager fm) {
        this.title.setText(title);
        Resources res = context.getResources();
        boolean showThermometer = res.getBoolean(R.bool.show_thermometer);
        if (showThermometer) {
            // The unit suffix follows the current user's metric setting, so the same formatted
            // number reads as km or mi.
            this.thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thermometerMaxValue) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, thermometerMaxValue, progress, percentComplete);
        } else {
            this.thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }
        // Glide loads the image asynchronously and delivers it into execImage, so the row can
        // appear before the picture does.
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + execImageUrl).into(execImage);
        // Each bind installs a new listener that replaces the previous one, so a recycled holder
        // opens the achievements of the exec it was last bound to.
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                // The new fragment takes the place of whatever occupies R.id.root_frame, and the
                // transition animates it as an opening screen.
                transaction.replace(R.id.root_frame, LatestExecAchievementsFragment.newInstance(execId), TAG);
                transaction.commit();
            }
        });
    }


    /**
     * The label text is set first because its measured width sets the minimum width of both the
     * bar image and the label.
     */
    private void handleProgressBarData(Context context, double thermometerMaxValue, double progress, double percentComplete) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        final float scale = context.getResources().getDisplayMetrics().density;

        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progress) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
        Rect bounds = new Rect();
        // Measures the string just set, using the label's own paint, so the result follows its
        // current text size.
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        int textViewTextWidth = Math.abs(bounds.width());
        int textViewTextWidthWithMargins8dp = textViewTextWidth + (int) ((8 + 8 + 8 + 8) * scale + 0.5f);

        // Example: percentComplete 150 is capped to 100, so with screenWidthDp 400 the width is
        // the full 384 dp; at density 3.0 that becomes 1152.5, truncated to 1152 px.
        int progressBarWidthDp = (int) ((screenWidthDp - 16) * ((percentComplete > 100 ? 100 : percentComplete) / 100)); // margins 8 dp
        int progressBarWidthPx = (int) (progressBarWidthDp * scale + 0.5f);
        if (progressBarWidthPx < textViewTextWidthWithMargins8dp) {
            progressBarWidthPx = textViewTextWidthWithMargins8dp;
        }
        progressBarForeground.getLayoutParams().width = progressBarWidthPx;
        progressBarForeground.requestLayout();

        // Both widths are assigned on the existing layout params, and requestLayout is needed for
        // the new sizes to be measured.
        progressBarText.getLayoutParams().width = progressBarWidthPx;
        progressBarText.requestLayout();
    }
}
