/*
 * Binds one milestone achievement row: the user's name and avatar, the achievement text, a team
 * label, a milestone image, and a high-five control with a summary of who gave one. The
 * constructor looks up the views once and sets their fonts. setData runs on every bind and
 * installs new click listeners that capture that bind's values. Tapping the name or avatar opens
 * the athlete's profile, and tapping the team label swaps root_frame for a challenges fragment.
 * Tapping the high-five icon toggles the current user's high-five through a server call, updates
 * the shared HighFiveData and asks the adapter to rebind the row, and setHighFiveText turns count
 * and likers into text such as "You and 2 others".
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

public class MilestoneAchievementViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = MilestoneAchievementViewHolder.class.getSimpleName();

    private TextView achievementText;

    private TextView teamName;
    private TextView userName;

    private ImageView userImage;
    private ImageView milestoneImage;
    private ImageView highFiveImage;
    private ImageView highFiveCountImage;
    private ImageView highFiveCountImageBackground;
    private TextView highFiveLabel;
    private TextView highFiveCountText;

    /**
     * Child views are looked up once per holder; the fonts set here do not vary by item, so
     * rebinds never need to set them again.
     */
    public MilestoneAchievementViewHolder(View v) {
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
     * Every view state is set in both branches, because the holder is reused for other items.
     * athleteId must be non-null, since equalsIgnoreCase is called on it, and highFiveData is
     * changed in place by the high-five callbacks.
     */
    public void setData(
            final AchievementsRecyclerAdapter adapter,
            final Context context,
            String userName,
            final String achievementText,
            final String teamName,
            final String execName,
            String userImageUrl,
            String milestoneImageUrl,
            final String athleteId,
            final String execTeamId,
            final String officeId,
            final HighFiveData highFiveData,
            final String milestoneId,
            final boolean showExec,
            final FragmentManager fm,
            final boolean isSubComp) {

        // showExec decides which name the team label shows and, in the click handler below, which
        // challenges fragment it opens.
        if (showExec) {
            this.teamName.setText(execName);
        } else {
            this.teamName.setText(teamName);
        }

        this.achievementText.setText(achievementText);

        this.userName.setText(userName);

        // Image paths are relative; the API base URL is prefixed before Glide loads them.
        Glide.with(context)
                .load(RuncoachAPI.API_BASE_URL + userImageUrl)
                .into(userImage);

        Glide.with(context)
                .load(RuncoachAPI.API_BASE_URL + milestoneImageUrl)
                .into(milestoneImage);

        // The name and the avatar both open the profile of the athlete who reached the milestone.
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

        // Each branch replaces root_frame in fm with a challenges fragment and adds the
        // transaction to the back stack, so Back returns to this list. The exec and office
        // branches do nothing when their id is null or empty.
        this.teamName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (showExec) {
                    if (execTeamId != null && !execTeamId.isEmpty()) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.root_frame, PPChallengesExecFragment.newInstance(execTeamId), TAG);
                        transaction.commit();
                    }
                } else if (isSubComp) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.root_frame, PPChallengesSubcompFragment.newInstance(officeId), TAG);
                    transaction.commit();
                } else {
                    if (officeId != null && !officeId.isEmpty()) {
                        FragmentTransaction transaction = fm.beginTransaction();
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.root_frame, PPChallengesOfficeFragment.newInstance(officeId), TAG);
                        transaction.commit();
                    }
                }
            }
        });

        // Users cannot high-five their own milestone, so the icon and label are hidden; INVISIBLE
        // rather than GONE keeps the row layout the same.
        if (athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
            highFiveImage.setVisibility(View.INVISIBLE);
            highFiveLabel.setVisibility(View.INVISIBLE);
        } else {
            highFiveImage.setVisibility(View.VISIBLE);
            highFiveLabel.setVisibility(View.VISIBLE);
        }

        // iLike equal to 1 means the current user has already given a high-five; any other value
        // gets the inactive look.
        if (highFiveData.iLike == 1) {
            highFiveImage.setImageResource(R.drawable.high_five_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_light_blue));
        } else {
            highFiveImage.setImageResource(R.drawable.high_five_not_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_mid_light_gray));
        }

        // The position is taken at bind time, and the request callbacks notify this position so
        // the row rebinds with the updated data.
        final int adapterPosition = getAdapterPosition();
        // True while a high-five request for this bind is awaiting its reply.
        final boolean[] requestPending = {false};

        highFiveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A one-element array lets the anonymous listener and callbacks change the flag,
                // which a captured local could not. Taps made while a request is outstanding are
                // ignored, so one toggle sends one request.
                if (requestPending[0])
                    return;
                requestPending[0] = true;
                // The current iLike sets the direction: 1 sends an un-high-five, anything else
                // sends a high-five, and both are tagged "milestone" with this milestoneId.
                if (highFiveData.iLike == 1) {

                    UnHighFiveUser unHighFiveUser = new UnHighFiveUser();

                    unHighFiveUser.execute(athleteId, "milestone", milestoneId, new UnHighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {
                            // The local data now matches the server: iLike becomes 0 and count
                            // drops by one (3 becomes 2), then notifyItemChanged rebinds the row
                            // so the icon and summary refresh.
                            requestPending[0] = false;
                            highFiveData.iLike = 0;
                            highFiveData.count = highFiveData.count - 1;
                            adapter.notifyItemChanged(adapterPosition);
                        }
                        @Override
                        public void onFail() {
                            // A failure only releases the flag, so the data and view stay
                            // unchanged and the user can tap again.
                            requestPending[0] = false;
                            // TODO: Log it
                        }
                    });

                } else {

                    HighFiveUser highFiveUser = new HighFiveUser();

                    highFiveUser.execute(athleteId, "milestone", milestoneId, new HighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {
                            // Mirrors the un-high-five path: iLike becomes 1 and count rises by
                            // one, so a count of 0 becomes 1 and the rebind shows "You".
                            requestPending[0] = false;
                            highFiveData.iLike = 1;
                            highFiveData.count = highFiveData.count + 1;
                            adapter.notifyItemChanged(adapterPosition);
                        }
                        @Override
                        public void onFail() {
                            requestPending[0] = false;
                            // TODO: Log it
                        }
                    });

                }
            }
        });

        // Go to high fives view
        highFiveCountText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The high-fives screen opens only when there is something to list: the user gave
                // one or the count is non-zero.
                if (highFiveData.iLike != 0 || highFiveData.count != 0) {
                    HighFivesActivity.startActivity(context, highFiveData, "Hi-5s");
                }
            }
        });

        // Called last, so the summary reflects highFiveData as it stands at this bind.
        setHighFiveText(highFiveData);
    }

    /**
     * Builds the summary line from count, iLike and the first entry of highFives. It names at most
     * NUM_ALLOWED people and folds the rest into a number.
     */
    private void setHighFiveText(HighFiveData highFiveData) {

        int NUM_ALLOWED = 1; // Max number of names we're allowing to display

        int totalCount = highFiveData.count;

        int displayCount = Math.min(totalCount, NUM_ALLOWED);

        boolean currentUserLiked = highFiveData.iLike == 1;

        boolean hasOthers = totalCount > displayCount;

        // All three views are made visible first, because a recycled holder may still have them
        // hidden from an earlier zero-count bind.
        highFiveCountImage.setVisibility(View.VISIBLE);
        highFiveCountImageBackground.setVisibility(View.VISIBLE);
        highFiveCountText.setVisibility(View.VISIBLE);

        // displayCount is min(count, 1), so it is 0 only when count is 0 or less, and then the
        // whole summary is hidden.
        if (displayCount > 0) {

            String names = "";

            // When the current user has given a high-five they are named as "You"; otherwise the
            // first liker is shown as first name plus last-name initial.
            if (currentUserLiked) {
                names = "You";
            } else {
                // An empty highFives list or an empty last name throws IndexOutOfBoundsException
                // (charAt's StringIndexOutOfBoundsException is a subclass). The error is logged
                // and names stays empty, so only the " and N other(s)" part can appear.
                try {
                    names = highFiveData.highFives.get(0).firstName + " " + highFiveData.highFives.get(0).lastName.charAt(0);
                } catch (IndexOutOfBoundsException e) {
                    Log.e(TAG, "failed to get first name and last name for milestone achievement");
                }
            }

            // Everyone beyond the one named is counted as totalCount - 1, with an "s" only above
            // one: count 2 gives " and 1 other", and count 4 gives " and 3 others".
            if (hasOthers) {
                names += " and " + (totalCount-1) + " other" + (totalCount-displayCount > 1 ? "s" : "");
            }

            highFiveCountText.setText(names);

        } else {
            highFiveCountImage.setVisibility(View.GONE);
            highFiveCountImageBackground.setVisibility(View.GONE);
            highFiveCountText.setVisibility(View.GONE);
        }
    }
}
