/*
 * Binds one race-achievement row. setData fills in the names and texts, loads two images with
 * Glide, and wires taps that open the athlete's profile or a team leaderboard fragment. It also
 * drives the high-five toggle: the toggle calls HighFiveUser or UnHighFiveUser and, on success,
 * changes the shared HighFiveData in place. It then asks the adapter to rebind the item, so
 * setData runs again and redraws from the updated data. setHighFiveText builds the summary line
 * from count, iLike and the first entry of highFives.
 */
package com.melvato.movecoachlib.ui.latestAchievements;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.repository.HighFiveUser;
import com.melvato.movecoachlib.repository.UnHighFiveUser;
import com.melvato.movecoachlib.ui.highFives.HighFivesActivity;
import com.melvato.movecoachlib.ui.leaderboard.exec.PPChallengesExecFragment;
import com.melvato.movecoachlib.ui.leaderboard.office.PPChallengesOfficeFragment;
import com.melvato.movecoachlib.ui.leaderboard.subcomp.PPChallengesSubcompFragment;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;

public class RaceAchievementViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = RaceAchievementViewHolder.class.getSimpleName();

    private TextView userName;
    private TextView achievementText;
    private TextView teamName;
    private ImageView userImage;
    private ImageView milestoneImage;
    private ImageView highFiveImage;
    private ImageView highFiveCountImage;
    private ImageView highFiveCountImageBackground;
    private TextView highFiveCountText;
    private TextView highFiveLabel;

    public RaceAchievementViewHolder(View v) {
        super(v);

        achievementText = (TextView) v.findViewById(R.id.achievement_text);
        teamName = (TextView) v.findViewById(R.id.team_name);
        userName = (TextView) v.findViewById(R.id.username);
        userImage = (ImageView) v.findViewById(R.id.user_image);
        milestoneImage = (ImageView) v.findViewById(R.id.milestone_image);
        highFiveImage = (ImageView) v.findViewById(R.id.high_five_image);
        highFiveCountImage = (ImageView) v.findViewById(R.id.high_five_count_image);
        highFiveCountImageBackground = (ImageView) v.findViewById(R.id.high_five_count_image_background);
        highFiveLabel = (TextView) v.findViewById(R.id.high_five_label);
        highFiveCountText = (TextView) v.findViewById(R.id.high_five_followers_text);

        FontManager.setTypeface(userName, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(achievementText, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(teamName, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(highFiveLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(highFiveCountText, FontManager.OPENSANS_REGULAR);
    }

    /**
     * Every argument is captured by listeners created here, so each bind replaces the earlier
     * listeners. athleteId and highFiveData are dereferenced without checks and must be non-null.
     * fm must manage a container with id R.id.root_frame, because the team tap replaces that
     * container.
     */
    public void setData(final AchievementsRecyclerAdapter adapter, final Context context, final String userName, String achievementText, String teamName,String execName,
                        String userImageUrl, String milestoneImageUrl, final String athleteId, final String execTeamId,final String officeId, final HighFiveData highFiveData, final String raceId,
                        final boolean showExec, final FragmentManager fm, final boolean isSubComp) {

        // When showExec is set, the second line shows the exec team name instead of the team name;
        // the team tap below follows the same choice.
        if(showExec)
            this.teamName.setText(execName);
        else
            this.teamName.setText(teamName);
        this.achievementText.setText(achievementText);
        this.userName.setText(userName);
        // Image paths are relative, so they are prefixed with the API base URL before loading.
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + userImageUrl).into(userImage);
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + milestoneImageUrl).into(milestoneImage);

        this.userName.setOnClickListener(new View.OnClickListener() {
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

        // Each branch replaces the root frame with a leaderboard fragment and adds the change to
        // the back stack, so Back returns to this list. The exec and office branches do nothing
        // when their id is null or empty. The sub-competition branch passes officeId without that
        // check.
        this.teamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showExec ){
                    if(execTeamId != null && !execTeamId.isEmpty()){
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.root_frame, PPChallengesExecFragment.newInstance(execTeamId), TAG);
                        transaction.commit();
                    }
                } else if(isSubComp){
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.root_frame, PPChallengesSubcompFragment.newInstance(officeId), TAG);
                    transaction.commit();
                } else {
                    if(officeId != null && !officeId.isEmpty()){
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.root_frame, PPChallengesOfficeFragment.newInstance(officeId), TAG);
                        transaction.commit();
                    }
                }
            }
        });

        // The high-five button and label are hidden when the athlete id matches the signed-in
        // user's id, ignoring case. INVISIBLE keeps their space, so the row layout does not shift.
        if (athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
            highFiveImage.setVisibility(View.INVISIBLE);
            highFiveLabel.setVisibility(View.INVISIBLE);
        } else {
            highFiveImage.setVisibility(View.VISIBLE);
            highFiveLabel.setVisibility(View.VISIBLE);
        }

        // An iLike of 1 means the current user has already high-fived this race; any other value
        // is drawn as not active.
        if (highFiveData.iLike == 1) {
            highFiveImage.setImageResource(R.drawable.high_five_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_light_blue));
        } else {
            highFiveImage.setImageResource(R.drawable.high_five_not_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_mid_light_gray));
        }

        // The position is read once per bind and reused by the callbacks below to refresh this
        // row.
        final int adapterPosition = getAdapterPosition();
        // True while a high-five request for this bind is awaiting its reply.
        final boolean[] requestPending = {false};

        highFiveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is a one-element array so the inner classes can write to it, and each
                // bind makes a new array. While it is set, further taps are ignored, so a double
                // tap sends only one request.
                if (requestPending[0])
                    return;
                requestPending[0] = true;
                // The current iLike picks the request: 1 sends an un-high-five, and any other
                // value sends a high-five, both for type "race" and raceId.
                if (highFiveData.iLike == 1) {
                    UnHighFiveUser unHighFiveUser = new UnHighFiveUser();
                    unHighFiveUser.execute(athleteId, "race", raceId, new UnHighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {
                            requestPending[0] = false;
                            highFiveData.iLike = 0;
                            // The local count is adjusted instead of refetched. For example, count
                            // 3 with iLike 1 becomes count 2 with iLike 0, and the rebind redraws
                            // the summary from these values.
                            highFiveData.count--;
                            adapter.notifyItemChanged(adapterPosition);
                        }

                        @Override
                        public void onFail() {
                            // On failure only the lock is released; iLike and count keep their old
                            // values, so the row keeps showing the old state.
                            requestPending[0] = false;
                        }
                    });
                } else {
                    HighFiveUser highFiveUser = new HighFiveUser();
                    highFiveUser.execute(athleteId, "race", raceId, new HighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {
                            requestPending[0] = false;
                            highFiveData.iLike = 1;
                            highFiveData.count++;
                            adapter.notifyItemChanged(adapterPosition);
                        }

                        @Override
                        public void onFail() {
                            requestPending[0] = false;
                        }
                    });
                }
            }
        });

        highFiveCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list opens unless there are no high-fives at all; with count 0 but iLike 1
                // it still opens.
                if (!(highFiveData.iLike == 0 && highFiveData.count == 0)) {
                    HighFivesActivity.startActivity(context, highFiveData, "Hi-5s");
                }
            }
        });

        Log.i(TAG, "setting high five text for " + userName);
        Log.i(TAG, "count = " + highFiveData.count + " and arraysize = " + highFiveData.highFives.size());
        setHighFiveText(highFiveData);
    }


    /**
     * otherHighFives is clamped to 1, so it only marks whether there is a name to show, and
     * hasOthers is true when count exceeds 1. Traces: count 0 hides the summary views. Count 1
     * with iLike 1 gives "You". Count 2 with iLike 0 gives the first user's first name and last
     * initial plus " and 1 other". Count 3 with iLike 1 gives "You and 2 others".
     */
    private void setHighFiveText(HighFiveData highFiveData) {
        boolean currentUserLiked;
        boolean hasOthers;
        int allHighFives = highFiveData.count;
        int otherHighFives = allHighFives;
        String name = "";
        if (allHighFives > 1) otherHighFives = 1;

        if (highFiveData.iLike == 1) {
            currentUserLiked = true;
        } else {
            currentUserLiked = false;
        }

        if (allHighFives > otherHighFives) {
            hasOthers = true;
        } else {
            hasOthers = false;
        }

        // All three views are made visible first, because a recycled holder may still have them
        // GONE from an earlier bind with no high-fives.
        highFiveCountImage.setVisibility(View.VISIBLE);
        highFiveCountImageBackground.setVisibility(View.VISIBLE);
        highFiveCountText.setVisibility(View.VISIBLE);

        if (otherHighFives > 0) {
            if (currentUserLiked) {
                name = "You";
            } else {
                // An empty highFives list throws IndexOutOfBoundsException, and an empty lastName
                // throws its subclass StringIndexOutOfBoundsException. Both are caught, and name
                // stays empty.
                try {
                    name = (highFiveData.highFives.get(0).firstName + " " + highFiveData.highFives.get(0).lastName.charAt(0));
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "failed to get first name and last name for milestone achievement");
                }
            }
            if (hasOthers) {
                // The number of others is count minus one, and the plural "s" is added when that
                // number exceeds 1.
                name += " and " + (allHighFives - 1) + " other" + (allHighFives - otherHighFives > 1 ? "s" : "");
            }

            highFiveCountText.setText(name);
        } else {
            highFiveCountImage.setVisibility(View.GONE);
            highFiveCountImageBackground.setVisibility(View.GONE);
            highFiveCountText.setVisibility(View.GONE);
        }
    }
}
