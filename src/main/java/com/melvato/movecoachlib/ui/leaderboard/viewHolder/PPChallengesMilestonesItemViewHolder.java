/*
 * Binds one milestone row in the challenges feed: the person who reached it, team, date, avatar
 * and milestone images, plus a hi-five control and its summary line. setData sets the texts and
 * loads both images with Glide from the API base URL plus the given paths. It links the name and
 * avatar to the other user's profile and picks the hi-five look from HighFiveData. A tap sends
 * HighFiveUser or UnHighFiveUser. On success the callback mutates the same HighFiveData object and
 * asks the adapter to redraw the row, which binds it again from the updated data. setHighFiveText
 * builds the "You and N others" line.
 */
package com.melvato.movecoachlib.ui.leaderboard.viewHolder;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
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
import com.melvato.movecoachlib.ui.leaderboard.ChallengesRecyclerAdapter;
import com.melvato.movecoachlib.ui.profile.PPOtherUsersProfileActivity;
import com.melvato.movecoachlib.util.FontManager;

public class PPChallengesMilestonesItemViewHolder extends RecyclerView.ViewHolder {

    private static final String TAG = PPChallengesMilestonesItemViewHolder.class.getSimpleName();

    private TextView date;
    private TextView teamName;
    private TextView userName;
    private ImageView userImage;
    private ImageView milestoneImage;
    private ImageView highFiveImage;
    private ImageView highFiveCountImage;
    private ImageView highFiveCountImageBackground;
    private TextView highFiveLabel;
    private TextView highFiveCountText;

    public PPChallengesMilestonesItemViewHolder(View itemView) {
        super(itemView);
        date = itemView.findViewById(R.id.date);
        teamName = itemView.findViewById(R.id.team_name);
        userName = itemView.findViewById(R.id.username);
        userImage = itemView.findViewById(R.id.user_image);
        milestoneImage = itemView.findViewById(R.id.milestone_image);
        highFiveImage = itemView.findViewById(R.id.high_five_image);
        highFiveCountImage = itemView.findViewById(R.id.high_five_count_image);
        highFiveCountImageBackground = itemView.findViewById(R.id.high_five_count_image_background);
        highFiveLabel = itemView.findViewById(R.id.high_five_label);
        highFiveCountText = itemView.findViewById(R.id.high_five_followers_text);

        FontManager.setTypeface(userName, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(date, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(teamName, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(highFiveLabel, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(highFiveCountText, FontManager.OPENSANS_REGULAR);
    }

    /**
     * athleteId must be non-null because it is compared with equalsIgnoreCase. The click handlers
     * mutate highFiveData in place, so anything holding that object sees the new like state and
     * count.
     */
    public void setData(final ChallengesRecyclerAdapter adapter, final Context context, String name, String date, String teamName, String userImagePath, String milestoneImagePath,
                        String athleteId, String userExecTeamId, String userOfficeId, final HighFiveData highFiveData, final String milestoneId) {

        this.teamName.setText(teamName);
        this.date.setText(date);
        this.userName.setText(name);
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + userImagePath).into(userImage);
        Glide.with(context).load(RuncoachAPI.API_BASE_URL + milestoneImagePath).into(milestoneImage);

        // The name and the avatar both open the profile of the milestone's athlete.
        userName.setOnClickListener(new View.OnClickListener() {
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

        // The current user's own milestone gets no hi-five control. The id comparison ignores
        // case, and INVISIBLE keeps the row's layout unchanged.
        if (athleteId.equalsIgnoreCase(SharedPrefs.getUser().userId)) {
            highFiveImage.setVisibility(View.INVISIBLE);
            highFiveLabel.setVisibility(View.INVISIBLE);
        } else {
            highFiveImage.setVisibility(View.VISIBLE);
            highFiveLabel.setVisibility(View.VISIBLE);
        }

        // Only iLike == 1 counts as already liked; any other value shows the inactive icon and a
        // gray label.
        if (highFiveData.iLike == 1) {
            highFiveImage.setImageResource(R.drawable.high_five_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_light_blue));
        } else {
            highFiveImage.setImageResource(R.drawable.high_five_not_active);
            highFiveLabel.setTextColor(App.getContext().getResources().getColor(R.color.runcoach_mid_light_gray));
        }

        // The position is captured at bind time. The success callbacks refresh this position,
        // which binds the row again so the icon, label and summary are redrawn from the changed
        // HighFiveData.
        final int adapterPosition = getAdapterPosition();
        // True while a high-five request for this bind is awaiting its reply.
        final boolean[] requestPending = {false};

        highFiveImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while a request is pending, so a double tap cannot send two
                // toggles or change the count twice.
                if (requestPending[0])
                    return;
                requestPending[0] = true;
                // The current iLike picks the request: a liked row sends an un-hi-five, any other
                // row sends a hi-five, both with type "milestone" and the milestone id.
                if (highFiveData.iLike == 1) {
                    UnHighFiveUser unHighFiveUser = new UnHighFiveUser();
                    unHighFiveUser.execute(athleteId, "milestone", milestoneId, new UnHighFiveUser.Callback() {
                        @Override
                        public void onSuccess() {
                            requestPending[0] = false;
                            // Local state changes only after the server call succeeds. On failure
                            // just the guard is cleared and the row stays as it was.
                            highFiveData.iLike = 0;
                            highFiveData.count--;
                            adapter.notifyItemChanged(adapterPosition);
                        }

                        @Override
                        public void onFail() {
                            requestPending[0] = false;
                        }
                    });
                } else {
                    HighFiveUser highFiveUser = new HighFiveUser();
                    highFiveUser.execute(athleteId, "milestone", milestoneId, new HighFiveUser.Callback() {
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
                // The list of people who gave hi-fives opens only when the user liked it or the
                // count is nonzero.
                if (highFiveData.iLike != 0 || highFiveData.count != 0)
                    HighFivesActivity.startActivity(context, highFiveData, "Hi-5s");
            }
        });

        setHighFiveText(highFiveData);
    }

    private void setHighFiveText(HighFiveData highFiveData) {
        int likesCount = highFiveData.count;
        // maxValue is at most 1 and is positive only when the count is positive, so it serves both
        // as the has-any test below and as the one person named before "and".
        int maxValue = Math.min(likesCount, 1);
        boolean addYou = highFiveData.iLike == 1;
        boolean showAnd = likesCount > maxValue;

        // The views are made visible first because a recycled row may have hidden them in an
        // earlier bind.
        highFiveCountImage.setVisibility(View.VISIBLE);
        highFiveCountImageBackground.setVisibility(View.VISIBLE);
        highFiveCountText.setVisibility(View.VISIBLE);

        if (maxValue > 0) {
            String fullText = "";

            if (addYou)
                fullText = "You";

            try {
                // If the current user did not hi-five, the first entry's first name and last-name
                // initial are shown. An empty list, or an empty last name
                // (StringIndexOutOfBoundsException is a subclass), is caught and leaves the text
                // as it was, empty at this point.
                if (!addYou)
                    fullText = highFiveData.highFives.get(0).firstName +
                            " " +
                            highFiveData.highFives.get(0).lastName.charAt(0);
            } catch (IndexOutOfBoundsException e) {
                // No name available for the first high five; keep the text empty
            }

            // The suffix counts everyone but the one named. Example: count 3 with iLike 1 gives
            // "You and 2 others", count 2 gives "You and 1 other", and count 1 adds nothing.
            if (showAnd) {
                fullText += " and " +
                        (likesCount - 1) +
                        " other" +
                        ((likesCount - maxValue > 1) ? "s" : "");
            }

            highFiveCountText.setText(fullText);
        } else {
            // With no hi-fives the icon, its background and the text are all removed from the
            // layout.
            highFiveCountImage.setVisibility(View.GONE);
            highFiveCountImageBackground.setVisibility(View.GONE);
            highFiveCountText.setVisibility(View.GONE);
        }
    }
}
