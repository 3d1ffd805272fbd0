/*
 * Binds the company-wide header row of a challenges list: a title, an optional distance scale with
 * a progress bar, and a button that opens the latest company achievements. The constructor looks
 * up and styles the child views once. setData runs on every bind and reads the show_thermometer
 * resource flag: it either fills the scale label and sizes the bar through handleProgressBarData,
 * or hides both. The bar and its text label always get the same pixel width, taken from the screen
 * width and the percentage complete but never narrower than the label text plus padding.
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

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestCompanyAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderCompanyViewHolder extends RecyclerView.ViewHolder {

    /**
     * Passed as the tag of the fragment the button pushes, so that back-stack entry is tagged with
     * this class's simple name.
     */
    private static final String TAG = PPChallengesMainHeaderCompanyViewHolder.class.getSimpleName();
    private TextView title;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;
    private Button latestResultsButton;

    public PPChallengesMainHeaderCompanyViewHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.title);
        thermometerMaxValue = (TextView) v.findViewById(R.id.thermometer_max_value);
        progressBarView = v.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = (ImageView) progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = (TextView) progressBarView.findViewById(R.id.progress_bar_text);
        latestResultsButton = (Button) v.findViewById(R.id.latest_results_button);
        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    /**
     * thermometerMaxValue is the distance printed at the end of the scale, progress is the
     * distance reached, and percentComplete is a percentage where 100 fills the usable width; fm
     * must be the manager that owns R.id.root_frame.
     */
    public void setData(final Context context, String title, final double thermometerMaxValue, final double progress, final double percentComplete, final FragmentManager fm) {
        this.title.setText(title);
        Resources res = context.getResources();
        boolean showThermometer = res.getBoolean(R.bool.show_thermometer);
        if (showThermometer) {
            this.thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thermometerMaxValue) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, thermometerMaxValue, progress, percentComplete);
        } else {
            // INVISIBLE keeps the label's space in the row, while GONE removes the bar from layout
            // entirely.
            this.thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The back-stack entry lets the back button undo the replace and return to this
                // list.
                transaction.addToBackStack(null);
                transaction.replace(R.id.root_frame, new LatestCompanyAchievementsFragment(), TAG);
                transaction.commit();
            }
        });
    }

    private void handleProgressBarData(final Context context, double thermometerMaxValue, double progress, double percentComplete) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        final float scale = context.getResources().getDisplayMetrics().density;

        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progress) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
        Rect bounds = new Rect();
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        int textViewTextWidth = Math.abs(bounds.width());
        // Four 8 dp spacings are converted to pixels with rounding; at density 2.0 that is 32 × 2
        // + 0.5, truncated to 64 px.
        int textViewTextWidthWithMargins8dp = textViewTextWidth + (int) ((8 + 8 + 8 + 8) * scale + 0.5f);

        // Values above 100 are capped so the bar cannot exceed the screen minus margins. Example:
        // screenWidthDp 360 and percentComplete 50 give (360 − 16) × 0.5 = 172 dp, and the int
        // cast drops any fraction.
        int progressBarWidthDp = (int) ((screenWidthDp - 16) * ((percentComplete > 100 ? 100 : percentComplete) / 100)); // margins 8 dp
        int progressBarWidthPx = (int) (progressBarWidthDp * scale + 0.5f);
        // The floor keeps the whole label readable at small percentages: at density 2.0 with 100
        // px of text the minimum is 164 px, so 50% (344 px) stays, but 5% (17 dp, 34 px) is raised
        // to 164 px.
        if (progressBarWidthPx < textViewTextWidthWithMargins8dp) {
            progressBarWidthPx = textViewTextWidthWithMargins8dp;
        }
        progressBarForeground.getLayoutParams().width = progressBarWidthPx;
        progressBarForeground.requestLayout();

        progressBarText.getLayoutParams().width = progressBarWidthPx;
        progressBarText.requestLayout();
    }
}
