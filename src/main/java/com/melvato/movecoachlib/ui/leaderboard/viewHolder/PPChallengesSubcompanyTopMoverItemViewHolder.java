/*
 * Binds one top-mover row in a subcompany leaderboard: user name, team name, an avatar and either
 * a point score or a distance. The constructor looks up the four views and fixes their typefaces
 * once. setData fills them for each row and installs click handlers: the name and avatar open that
 * athlete's profile activity, and the team name replaces root_frame with
 * PPChallengesSubcompFragment for the row's office ID.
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
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompFragment;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesSubcompanyTopMoverItemViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesSubcompanyTopMoverItemViewHolder.class.getSimpleName();

    private TextView distance;
    private TextView teamName;
    private TextView userName;
    private ImageView userImage;

    public PPChallengesSubcompanyTopMoverItemViewHolder(View itemView) {
        super(itemView);
        distance = (TextView) itemView.findViewById(R.id.distance);
        teamName = (TextView) itemView.findViewById(R.id.team_name);
        userName = (TextView) itemView.findViewById(R.id.username);
        userImage = (ImageView) itemView.findViewById(R.id.user_image);

        FontManager.setTypeface(userName, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(distance, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamName, FontManager.OPENSANS_REGULAR);
    }

  /**
   * byPoints picks which of dis and points is shown; the other value is ignored for this row.
   */
  public void setData(final Context context, String user, Double dis, String team, String userImageUrl, final String athleteId, String tid, final String officeID, double points, boolean byPoints, final FragmentManager fm) {
    this.teamName.setText(team);
    if (byPoints) {
      this.distance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
    } else {
      // The unit suffix follows the signed-in user's metric setting, read at bind time. A metric
      // user sees the formatted value followed by km, anyone else sees mi.
      this.distance.setText(MeasureUtils.formatDistanceOneDecimal(dis) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
    }
    this.userName.setText(user);

    // The avatar URL is the API base URL with the row's image path appended directly after it.
    Glide.with(context).load(RuncoachAPI.API_BASE_URL + userImageUrl).into(this.userImage);
    userName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PPOtherUsersProfileActivity.startActivity(context, athleteId);
      }
    });
    userImage.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        PPOtherUsersProfileActivity.startActivity(context, athleteId);
      }
    });
    teamName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The office ID captured at bind time goes to newInstance, and the back-stack entry lets
        // Back return to this list.
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.addToBackStack(null);
        ft.replace(R.id.root_frame, PPChallengesSubcompFragment.newInstance(officeID), TAG);
        ft.commit();
      }
    });
  }
}
