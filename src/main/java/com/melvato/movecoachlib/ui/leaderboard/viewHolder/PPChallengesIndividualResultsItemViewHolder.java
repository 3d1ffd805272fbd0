/*
 * Binds one individual leaderboard row: rank, name, goal, athlete type, a points-or-distance total
 * and an avatar. The constructor finds the views and sets fonts once. setData fills the text,
 * loads the avatar with Glide and attaches new click handlers on each bind. Tapping either the
 * name or the avatar opens that athlete's profile.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesIndividualResultsItemViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = PPChallengesIndividualResultsItemViewHolder.class.getSimpleName();

    private TextView ranking, teamName, goal, goalLabel, athleteType, athleteTypeLabel, totalDistance;
    private ImageView userImage;

    public PPChallengesIndividualResultsItemViewHolder(View v) {
        super(v);

        ranking = (TextView) v.findViewById(R.id.ranking);
        userImage = (ImageView) v.findViewById(R.id.user_image);
        teamName = (TextView) v.findViewById(R.id.team_name);
        goalLabel = (TextView) v.findViewById(R.id.goal_label);
        goal = (TextView) v.findViewById(R.id.goal);
        athleteTypeLabel = (TextView) v.findViewById(R.id.athlete_type_label);
        athleteType = (TextView) v.findViewById(R.id.athlete_type);
        totalDistance = (TextView) v.findViewById(R.id.total_distance);

        FontManager.setTypeface(teamName, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(totalDistance, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(goalLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(goal, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(athleteTypeLabel, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(athleteType, FontManager.OPENSANS_REGULAR);
    }

    public void setData(final Context context, String ranking, String userImageUrl, String name, String goal, String athleteType, final Double distance, final String athleteId, final double points, boolean usePoints) {
        this.ranking.setText(ranking);
        teamName.setText(name);
        this.goal.setText(goal);
        this.athleteType.setText(athleteType);

        // usePoints chooses what is shown: points get a " pts" suffix, otherwise distance gets "
        // km" or " mi" from the user's metric setting. With usePoints false, distance must be
        // non-null because it is unboxed.
        if (usePoints) totalDistance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
        else totalDistance.setText(MeasureUtils.formatDistanceOneDecimal(distance.doubleValue()) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));

        // The avatar URL is built by prefixing the relative userImageUrl with the API base URL.
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + userImageUrl).into(userImage);

        // Both listeners capture this bind's athleteId and are replaced on every bind, so a
        // recycled row opens the correct profile.
        teamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPOtherUsersProfileActivity.startActivity(context, athleteId);
            }
        });

        userImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPOtherUsersProfileActivity.startActivity(context, athleteId);
            }
        });
    }
}
