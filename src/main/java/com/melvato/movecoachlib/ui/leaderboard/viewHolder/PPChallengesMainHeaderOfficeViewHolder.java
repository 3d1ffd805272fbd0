/*
 * Binds the header row for an office or team in the challenges list: a label and title, an icon,
 * an optional distance scale with progress bar, and a button that opens the latest achievements
 * for officeId. The constructor looks up and styles the views once, and setData refreshes them on
 * each bind. setData calls App.isSalesforce() twice to pick the label wording and the icon, so
 * these always agree. The show_thermometer resource flag decides whether handleProgressBarData
 * sizes the bar or the scale is hidden.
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

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.latestAchievements.LatestOfficeAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderOfficeViewHolder extends RecyclerView.ViewHolder {

    /**
     * Tag given to the achievements fragment this row pushes.
     */
    private static final String TAG = PPChallengesMainHeaderOfficeViewHolder.class.getSimpleName();

    private TextView title;
    /**
     * Holds the prefix shown before the title, such as "OFFICE:" or "TEAM:", which setData
     * rewrites on every bind.
     */
    private TextView titleLabel;
    private TextView thermometerMaxValue;
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;
    private Button latestResultsButton;
    private ImageView officeImage;

    public PPChallengesMainHeaderOfficeViewHolder(View v) {
        super(v);
        title = (TextView) v.findViewById(R.id.title);
        titleLabel = (TextView) v.findViewById(R.id.office_label);
        thermometerMaxValue = (TextView) v.findViewById(R.id.thermometer_max_value);
        progressBarView = v.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = (ImageView) progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = (TextView) progressBarView.findViewById(R.id.progress_bar_text);
        latestResultsButton = (Button) v.findViewById(R.id.latest_results_button);
        officeImage = (ImageView) v.findViewById(R.id.office_image);
        FontManager.setTypeface(titleLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(title, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    /**
     * The title text comes from the caller, but the label before it is fixed by the App check.
     * officeImageUrl is accepted here, but the icon comes from local drawables.
     */
    public void setData(final Context context, String title, final double thermometerMaxValue, final double progress, final double percentComplete, String officeImageUrl, final String officeId, final FragmentManager fm) {
        // When the check returns true the row reads as an office; otherwise it reads as a team.
        if (App.isSalesforce()) {
            titleLabel.setText("OFFICE:");
        } else {
            titleLabel.setText("TEAM:");
        }
        this.title.setText(title);
        Resources res = context.getResources();
        boolean showThermometer = res.getBoolean(R.bool.show_thermometer);
        if (showThermometer) {
            this.thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thermometerMaxValue) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, thermometerMaxValue, progress, percentComplete);
        } else {
            this.thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }
        // The icon follows the same check as the label: a building drawable for an office, a users
        // drawable for a team.
        if (App.isSalesforce()) {
            officeImage.setImageResource(R.drawable.fa_building);
        } else {
            officeImage.setImageResource(R.drawable.fa_users);
        }
        // The listener captures officeId and fm from this call, so a recycled row opens the
        // achievements of the office it was last bound to.
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = fm.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                // Adding to the back stack before commit means pressing back brings the list back
                // in place of the achievements screen.
                transaction.replace(R.id.root_frame, LatestOfficeAchievementsFragment.newInstance(officeId), TAG);
                transaction.commit();
            }
        });
    }

    private void handleProgressBarData(Context context, double thermometerMaxValue, double progress, double percentComplete) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp;
        final float scale = context.getResources().getDisplayMetrics().density;

        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progress) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
        Rect bounds = new Rect();
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        // Math.abs ensures the width used is never negative, whatever the sign of the bounds.
        int textViewTextWidth = Math.abs(bounds.width());
        // 32 dp of padding, rounded to pixels, is added so the text never touches the bar's edges.
        int textViewTextWidthWithMargins8dp = textViewTextWidth + (int) ((8 + 8 + 8 + 8) * scale + 0.5f);

        // A negative percentComplete gives a negative dp width here, and the floor below then
        // replaces it with the text-based minimum.
        int progressBarWidthDp = (int) ((screenWidthDp - 16) * ((percentComplete > 100 ? 100 : percentComplete) / 100)); // margins 8 dp
        int progressBarWidthPx = (int) (progressBarWidthDp * scale + 0.5f);
        // This comparison guarantees the bar is at least as wide as its label.
        if (progressBarWidthPx < textViewTextWidthWithMargins8dp) {
            progressBarWidthPx = textViewTextWidthWithMargins8dp;
        }
        // The bar image and the label share this width, so the text stays over the filled part.
        progressBarForeground.getLayoutParams().width = progressBarWidthPx;
        progressBarForeground.requestLayout();

        progressBarText.getLayoutParams().width = progressBarWidthPx;
        progressBarText.requestLayout();
    }
}
