/*
 * Binds one ranked row of a challenge leaderboard: rank, team name, an image, and two figures with
 * their labels. Which figures and labels appear depends on two normalization flags and on whether
 * points or distance are shown. The constructor caches every child view and sets fonts once.
 * setData then fills them on each bind and attaches a team-name listener that opens
 * PPChallengesSubcompFragment, PPChallengesExecFragment or PPChallengesOfficeFragment in
 * R.id.root_frame. Holders are recycled, so any view a branch does not write keeps what an earlier
 * bind left there.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecFragment;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompFragment;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesResultsItemViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesResultsItemViewHolder.class.getSimpleName();

    private ImageView officeImage;

    private TextView ranking;
    private TextView teamName;
    private TextView distanceLabel;
    private TextView distance;
    private TextView activeTotalLabel;
    private TextView activeTotal;
    private TextView avgDistance;
    private ImageView imageMask;

    public PPChallengesResultsItemViewHolder(View v) {
        super(v);

        ranking = (TextView) v.findViewById(R.id.ranking);
        officeImage = (ImageView) v.findViewById(R.id.office_image);
        teamName = (TextView) v.findViewById(R.id.team_name);
        distanceLabel = (TextView) v.findViewById(R.id.distance_label);
        distance = (TextView) v.findViewById(R.id.distance);
        activeTotalLabel = (TextView) v.findViewById(R.id.active_total_label);
        activeTotal = (TextView) v.findViewById(R.id.active_total);
        avgDistance = (TextView) v.findViewById(R.id.avg_distance);
        imageMask = (ImageView) v.findViewById(R.id.image_mask);

        FontManager.setTypeface(teamName, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(distance, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(avgDistance, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(distanceLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(activeTotalLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(activeTotal, FontManager.OPENSANS_REGULAR);
    }

    /**
     * Overload for rows with no subcompetition: it forwards every argument and passes an empty
     * subcompId, so the click listener skips the subcompetition branch.
     */
    public void setData(Context context, boolean isNormalized, boolean normalizedMilesActive,
                        int totalUsers, double distPerTotal,
                        int activeUsers, double totalMiles, double distPerActive,
                        String ranking, final String officeImageUrl, String teamName,
                        Double distance, String activeTotal, Double avgDistance,
                        final String officeId, final String teamId,
                        final double points, final double normalizedPoints,
                        boolean usePoints, final double normalizedPointsActive,
                        final FragmentManager fm) {
        setData(context, isNormalized, normalizedMilesActive, totalUsers, distPerTotal, activeUsers, totalMiles, distPerActive, ranking, officeImageUrl, teamName, distance, activeTotal, avgDistance, officeId, teamId, points, normalizedPoints, usePoints, normalizedPointsActive, fm, "");
    }

    /**
     * At most one of the three blocks below runs, chosen by the two flags: neither set, only
     * isNormalized, or only normalizedMilesActive. When both are true none runs, so the labels,
     * figures and active count keep their earlier text.
     */
    public void setData(Context context, boolean isNormalized, boolean normalizedMilesActive,
                        int totalUsers, double distPerTotal,
                        int activeUsers, double totalMiles, double distPerActive,
                        String ranking, final String officeImageUrl, String teamName,
                        Double distance, String activeTotal, Double avgDistance,
                        final String officeId, final String teamId,
                        final double points, final double normalizedPoints,
                        boolean usePoints, final double normalizedPointsActive,
                        final FragmentManager fm, final String subcompId) {

        this.ranking.setText(ranking);
        this.teamName.setText(teamName);
        // Neither flag set: both labels are written, and the count shows activeUsers alone, e.g.
        // 12 gives "12". In points mode the average view gets points and the distance view
        // normalizedPointsActive. In distance mode they get totalMiles and distPerActive, with a
        // km or mi suffix taken from the user's metric setting on every bind.
        if (!isNormalized && !normalizedMilesActive) {
            distanceLabel.setText("Avg. Per Person:");
            activeTotalLabel.setText("Active Participants:");
            this.activeTotal.setText(activeUsers + "");
            if (usePoints) {
                this.avgDistance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
                this.distance.setText(MeasureUtils.formatDistanceOneDecimal(normalizedPointsActive) + " pts");
            } else {
                this.avgDistance.setText(MeasureUtils.formatDistanceOneDecimal(totalMiles) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
                this.distance.setText(MeasureUtils.formatDistanceOneDecimal(distPerActive) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
            }
        }
        // Only isNormalized: the count shows active over total, e.g. 12 of 20 gives "12/20".
        // Points mode shows normalizedPoints and points; distance mode shows distPerTotal and
        // totalMiles. activeTotalLabel is written only in the block above.
        if (isNormalized && !normalizedMilesActive) {
            this.activeTotal.setText(activeUsers + "/" + totalUsers);
            if (usePoints) {
                distanceLabel.setText("Total Points:");
                this.avgDistance.setText(MeasureUtils.formatDistanceOneDecimal(normalizedPoints) + " pts");
                this.distance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
            } else {
                distanceLabel.setText("Total Distance:");
                this.avgDistance.setText(MeasureUtils.formatDistanceOneDecimal(distPerTotal) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
                this.distance.setText(MeasureUtils.formatDistanceOneDecimal(totalMiles) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
            }
        }
        // Only normalizedMilesActive: laid out like the block above, but the average view takes
        // normalizedPointsActive or distPerActive instead of the per-total figures.
        if (!isNormalized && normalizedMilesActive) {
            this.activeTotal.setText(activeUsers + "/" + totalUsers);
            if (usePoints) {
                distanceLabel.setText("Total Points:");
                this.avgDistance.setText(MeasureUtils.formatDistanceOneDecimal(normalizedPointsActive) + " pts");
                this.distance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
            } else {
                distanceLabel.setText("Total Distance:");
                this.avgDistance.setText(MeasureUtils.formatDistanceOneDecimal(distPerActive) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
                this.distance.setText(MeasureUtils.formatDistanceOneDecimal(totalMiles) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
            }
        }

        // Clearing first cancels any load Glide still has pending for this recycled ImageView, so
        // an earlier row's image cannot land after the new image is set.
        Glide.clear(officeImage);
        if(App.isSalesforce()) {
            // A URL counts as missing when it is null, empty or the text "null" in any case. A
            // present one is appended to RuncoachAPI.API_BASE_URL, and the mask shows only over
            // such a loaded image.
            if(officeImageUrl != null && !officeImageUrl.equalsIgnoreCase("null") && !officeImageUrl.isEmpty()) {
                Glide.with(context).load(RuncoachAPI.API_BASE_URL + officeImageUrl).into(officeImage);
                imageMask.setVisibility(View.VISIBLE);
            } else {
                officeImage.setImageResource(R.drawable.fa_building);
                imageMask.setVisibility(View.GONE);
            }
        } else {
            officeImage.setImageResource(R.drawable.fa_users);
            imageMask.setVisibility(View.GONE);
        }

        this.teamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The target is chosen in this order: a non-empty subcompId first, then a teamId
                // that is non-empty and not "null", then officeId, which is not checked. For
                // example, subcompId "" and teamId "null" open the office fragment. Every branch
                // adds the transaction to the back stack.
                if(subcompId != null && !subcompId.isEmpty()) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.root_frame, PPChallengesSubcompFragment.newInstance(subcompId), TAG);
                    transaction.commit();
                } else if(teamId != null && !teamId.isEmpty() && !teamId.equalsIgnoreCase("null")) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.root_frame, PPChallengesExecFragment.newInstance(teamId), TAG);
                    transaction.commit();
                } else {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.root_frame, PPChallengesOfficeFragment.newInstance(officeId), TAG);
                    transaction.commit();
                }
            }
        });
    }
}
