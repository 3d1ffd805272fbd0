/*
 * Binds the header row of a subcompany challenge leaderboard: a title, an optional
 * thermometer-style progress bar comparing a distance against a maximum, and a button that opens
 * the latest achievements screen. The constructor looks up the views and applies fonts once.
 * setData runs on each bind: it reads the show_thermometer boolean resource to choose between
 * filling the bar and hiding it, and it wires the button to the caller's FragmentManager.
 * handleProgressBarData sizes the bar from the screen width and the given percentage.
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
import com.melvato.movecoachlib.ui.latestAchievements.LatestSubcompanyAchievementsFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesMainHeaderSubcompanyViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesMainHeaderSubcompanyViewHolder.class.getSimpleName();

    private TextView title;
    private TextView thermometerMaxValue;
    /**
     * Container of the progress bar; the foreground image and its label are looked up inside this
     * view rather than in the whole item view.
     */
    private View progressBarView;
    private ImageView progressBarForeground;
    private TextView progressBarText;
    private Button latestResultsButton;

    public PPChallengesMainHeaderSubcompanyViewHolder(View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.title);
        thermometerMaxValue = itemView.findViewById(R.id.thermometer_max_value);
        progressBarView = itemView.findViewById(R.id.challenges_progress_bar);
        progressBarForeground = progressBarView.findViewById(R.id.progress_foreground);
        progressBarText = progressBarView.findViewById(R.id.progress_bar_text);
        latestResultsButton = itemView.findViewById(R.id.latest_results_button);

        FontManager.setTypeface(title, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(thermometerMaxValue, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(latestResultsButton, FontManager.OPENSANS_BOLD);
    }

    public void setData(final Context context, String title, double thermometerMaxDistance, double progressBarDistance, double progressBarPercentage, final FragmentManager fragmentManager) {
        this.title.setText(title);

        Resources resources = context.getResources();

        // When the flag is false the max label becomes INVISIBLE, so it still holds its place in
        // the layout, while the bar becomes GONE and takes no space.
        boolean showThermometer = resources.getBoolean(R.bool.show_thermometer);
        if (showThermometer) {
            // The unit suffix follows the signed-in user's metric preference, and MeasureUtils
            // formats the number to one decimal.
            this.thermometerMaxValue.setText(MeasureUtils.formatDistanceOneDecimal(thermometerMaxDistance) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));
            handleProgressBarData(context, thermometerMaxDistance, progressBarDistance, progressBarPercentage);
        } else {
            this.thermometerMaxValue.setVisibility(View.INVISIBLE);
            progressBarView.setVisibility(View.GONE);
        }

        // Each bind sets a new listener that replaces the previous one, so a click always uses
        // this bind's FragmentManager. The transaction swaps the fragment in R.id.root_frame and
        // goes on the back stack, so Back returns to the leaderboard.
        latestResultsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(null);
                transaction.replace(R.id.root_frame, new LatestSubcompanyAchievementsFragment(), TAG);
                transaction.commit();
            }
        });
    }

    private void handleProgressBarData(Context context,
                                       double thermometerMaxDistance,
                                       double progressBarDistance,
                                       double progressBarPercentage) {
        Configuration configuration = context.getResources().getConfiguration();
        int screenWidthDp = configuration.screenWidthDp; //The current width of the available screen space, in dp units, corresponding to screen width resource qualifier.
        float scale = context.getResources().getDisplayMetrics().density;

        progressBarText.setText(MeasureUtils.formatDistanceOneDecimal(progressBarDistance) + (SharedPrefs.getUser().useMetric() ? " km" : " mi"));

        int testXBoundry;

        // We have to determine whether the user's current distance progress bar is big enough to contain the text or not
        Rect bounds = new Rect();
        // Measures the label in pixels with the TextView's own paint, so the text must be set
        // before this line.
        progressBarText.getPaint().getTextBounds(progressBarText.getText().toString(), 0, progressBarText.getText().length(), bounds);
        int textViewTextWidth = Math.abs(bounds.width());
        // The dp margin is converted with the display density and rounded by adding 0.5 before
        // truncation; at density 2 the 32 dp adds 64 px.
        testXBoundry = textViewTextWidth + (int) ((32 * scale + 0.5f)); // 32dp of margins around the text

        // The usable width is the screen width less 16 dp, scaled by the percentage, and values
        // above 100 are capped at 100. Example: a 360 dp screen at 50% gives 344 * 0.5 = 172 dp.
        int widthWithoutMargins = (int) ((screenWidthDp - 16) * ((progressBarPercentage > 100 ? 100 : progressBarPercentage) / 100));

        // Converts dp to px with rounding: 172 dp at density 2 gives 344.5, truncated to 344 px.
        int progressBarWidthInPx = (int) (widthWithoutMargins * scale + 0.5f);

        // A short bar is widened to fit its label. At 10% on the same screen the bar would be 34
        // dp, or 68 px; with a 100 px label the minimum is 164 px, so the bar becomes 164 px.
        if (progressBarWidthInPx < testXBoundry)
            progressBarWidthInPx = testXBoundry;

        // The foreground and the label get the same width so the label spans exactly the filled
        // part; requestLayout applies the changed params.
        progressBarForeground.getLayoutParams().width = progressBarWidthInPx;
        progressBarForeground.requestLayout();
        progressBarText.getLayoutParams().width = progressBarWidthInPx;
        progressBarText.requestLayout();
    }
}
