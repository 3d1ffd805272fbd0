/*
 * Binds one top-mover row in the challenges leaderboard, showing the user, team, avatar and a
 * score as either points or distance. Views and typefaces are set up once in the constructor.
 * setData fills the views and installs three click handlers: the name and avatar open the
 * athlete's profile, and the team name opens an office view or an exec view, chosen from the team
 * ID captured at bind time.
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
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecFragment;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeFragment;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;

public class PPChallengesTopMoverItemViewHolder extends RecyclerView.ViewHolder {

  private static final String TAG = PPChallengesTopMoverItemViewHolder.class.getSimpleName();

  private TextView distance;
  private TextView teamName;
  private TextView userName;
  private ImageView userImage;

  public PPChallengesTopMoverItemViewHolder(View itemView) {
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
   * tid and officeId are captured by the team-name handler, so the values from the most recent
   * bind decide where a tap goes.
   */
  public void setData(final Context context, String user, Double dis, String team, String userImageUrl, final String athleteId, final String tid, final String officeId, double points, boolean byPoints, final FragmentManager fm) {
    this.teamName.setText(team);
    if (byPoints) {
      // In points mode the suffix is pts and nothing is converted. In distance mode the suffix is
      // km or mi, taken from the user's metric setting.
      this.distance.setText(MeasureUtils.formatDistanceOneDecimal(points) + " pts");
    } else {
      this.distance.setText(MeasureUtils.formatDistanceOneDecimal(dis) + " " + (SharedPrefs.getUser().useMetric() ? "km" : "mi"));
    }
    this.userName.setText(user);

    // Glide loads the image asynchronously from the API base URL followed by the row's image path.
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

        // A missing team ID routes to the office view. Null, an empty string or the text null in
        // any letter case (for example NULL) all open PPChallengesOfficeFragment with officeId;
        // any other value opens PPChallengesExecFragment with tid.
        if(tid == null || tid.isEmpty() || tid.equalsIgnoreCase("") || tid.equalsIgnoreCase("null")){

          FragmentTransaction ft = fm.beginTransaction();
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
          ft.addToBackStack(null);
          ft.replace(R.id.root_frame, PPChallengesOfficeFragment.newInstance(officeId), TAG);
          ft.commit();
        } else {
          FragmentTransaction ft = fm.beginTransaction();
          ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
          ft.addToBackStack(null);
          ft.replace(R.id.root_frame, PPChallengesExecFragment.newInstance(tid), TAG);
          ft.commit();
        }
      }
    });
  }
}
