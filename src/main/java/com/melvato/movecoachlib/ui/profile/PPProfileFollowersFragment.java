/*
 * Renders a preview of up to five followers or followed users. newInstance packs the list, the
 * mode, whether the list belongs to the current user and an optional display name into arguments.
 * onCreateView copies them into fields and fills fixed slots through setView, or through the
 * masked fifth tile in setMaskedView when there are more than five users. An empty or missing list
 * hides every slot and shows a message chosen by mode and owner. The masked tile's click handler
 * reads the followUsers and following fields, so onCreateView must set them before setMaskedView
 * runs.
 */
package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.ui.highFives.HighFivesActivity;
import com.melvato.movecoachlib.util.FontManager;

import java.util.ArrayList;

public class PPProfileFollowersFragment extends Fragment {
    private static final String TAG = PPProfileFollowersFragment.class.getSimpleName();
    /**
     * Filled from the arguments in onCreateView; setMaskedView iterates it to build the full list
     * handed to the see-all screen.
     */
    private ArrayList<FollowersSummary.FollowUser> followUsers;
    /**
     * True for a list of people being followed, false for followers; it picks the empty-state text
     * and the title passed to the full-list screen.
     */
    private boolean following;
    /**
     * Overwritten from the arguments in onCreateView, so the initial true has no effect once the
     * view exists.
     */
    private boolean forCurrentUser = true;
    private String name;
    public static final String ARG_FOLLOW_USERS = "ARG_FOLLOW_USERS";
    public static final String ARG_FOLLOWING_BOOLEAN = "ARG_FOLLOWING_BOOLEAN";
    public static final String ARG_FOR_CURRENT_USER = "ARG_FOR_CURRENT_USER";
    public static final String ARG_NAME = "ARG_NAME";

    /**
     * name appears only in the empty-state message for another user, so it may be null for the
     * current user; the list is stored as a parcelable list so it survives fragment recreation.
     */
    public static PPProfileFollowersFragment newInstance(ArrayList<FollowersSummary.FollowUser> followUsers, boolean following, boolean forCurrentUser, @Nullable String name) {
        PPProfileFollowersFragment frag = new PPProfileFollowersFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_FOLLOW_USERS, followUsers);
        args.putBoolean(ARG_FOLLOWING_BOOLEAN, following);
        args.putBoolean(ARG_FOR_CURRENT_USER, forCurrentUser);
        args.putString(ARG_NAME, name);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_ppprofile_followers, container, false);

        followUsers = getArguments().getParcelableArrayList(ARG_FOLLOW_USERS);
        following = getArguments().getBoolean(ARG_FOLLOWING_BOOLEAN);
        forCurrentUser = getArguments().getBoolean(ARG_FOR_CURRENT_USER);
        name = getArguments().getString(ARG_NAME);

        // The empty message starts hidden and becomes visible again only in the empty branch
        // below.
        View emptyView = rootView.findViewById(R.id.empty_text);
        emptyView.setVisibility(View.GONE);
        if (followUsers != null && !followUsers.isEmpty()) {
            // Each size check fills one more slot, so 3 users fill slots one to three and leave
            // slots four and five, and the masked tile, in their layout state.
            if (followUsers.size() > 0) {
                View follower = rootView.findViewById(R.id.follower1);
                setView(follower, followUsers.get(0));
            }
            if (followUsers.size() > 1) {
                View follower = rootView.findViewById(R.id.follower2);
                setView(follower, followUsers.get(1));
            }
            if (followUsers.size() > 2) {
                View follower = rootView.findViewById(R.id.follower3);
                setView(follower, followUsers.get(2));
            }
            if (followUsers.size() > 3) {
                View follower = rootView.findViewById(R.id.follower4);
                setView(follower, followUsers.get(3));
            }
            // With exactly five users the fifth gets a normal slot and the masked tile is hidden.
            // With more than five the masked tile takes slot five and shows the image at index 4.
            // For example, with 7 users slots 1–4 show indexes 0–3 and the tile shows index 4.
            if (followUsers.size() == 5) {
                View follower = rootView.findViewById(R.id.follower5);
                setView(follower, followUsers.get(4));
                rootView.findViewById(R.id.follower5_masked).setVisibility(View.GONE);
            } else if (followUsers.size() > 5) {
                View follower = rootView.findViewById(R.id.follower5_masked);
                setMaskedView(follower, followUsers.get(4));
                rootView.findViewById(R.id.follower5).setVisibility(View.GONE);
            }
        } else {
            TextView emptyTextView = (TextView) emptyView;
            emptyTextView.setVisibility(View.VISIBLE);

            // All six slot views, both fifth-slot variants included, are hidden so only the
            // message remains.
            setOtherViewsGone(rootView);

            // Four messages cover the mode and owner combinations; for another user, getString
            // formats the name into the string resource.
            if (following) {
                if (forCurrentUser) {
                    Log.i(TAG, "setting empty text!");
                    emptyTextView.setText(getResources().getText(R.string.profile_no_following));
                } else {
                    emptyTextView.setText(getResources().getString(R.string.profile_for_other_user_no_following, name));
                }
            } else {
                if (forCurrentUser) {
                    emptyTextView.setText(getResources().getText(R.string.profile_no_followers));
                } else {
                    emptyTextView.setText(getResources().getString(R.string.profile_for_other_user_no_followers, name));
                }
            }
            FontManager.setTypeface(emptyTextView, FontManager.OPENSANS_BOLD);
        }

        return rootView;
    }

    /**
     * Shows one user as a first name plus last initial, and both the name and the photo open that
     * user's profile through PPOtherUsersProfileActivity.startActivity.
     */
    private void setView(View view, final FollowersSummary.FollowUser followUser) {
        view.setVisibility(View.VISIBLE);

        TextView nameText = (TextView) view.findViewById(R.id.name);
        // For "Ana" and "Lopez" the text becomes "Ana L"; a null or empty last name leaves just
        // "Ana".
        nameText.setText(followUser.firstName + (followUser.lastName == null || followUser.lastName.isEmpty() ? "" : " " + followUser.lastName.charAt(0)));
        view.findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPOtherUsersProfileActivity.startActivity(getContext(), followUser.id);
            }
        });

        ImageView imageView = (ImageView) view.findViewById(R.id.user_image);
        // The image path is appended directly to the API base URL before Glide loads it.
        Glide.with(getContext()).load(RuncoachAPI.API_BASE_URL + followUser.imageUrl).into(imageView);
        view.findViewById(R.id.user_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPOtherUsersProfileActivity.startActivity(getContext(), followUser.id);
            }
        });

        FontManager.setTypeface(view.findViewById(R.id.name), FontManager.OPENSANS_SEMIBOLD);
    }

    /**
     * The masked tile shows only a photo and the see-all label; tapping it opens HighFivesActivity
     * with every user in the list, not just the five previewed.
     */
    private void setMaskedView(View view, FollowersSummary.FollowUser followUser) {
        view.setVisibility(View.VISIBLE);

        ImageView imageView = (ImageView) view.findViewById(R.id.user_image);
        Glide.with(getContext()).load(RuncoachAPI.API_BASE_URL + followUser.imageUrl).into(imageView);

        FontManager.setTypeface(view.findViewById(R.id.see_all), FontManager.OPENSANS_REGULAR);

        // Each FollowUser is copied field by field into a HighFive entry, with id becoming
        // athleteId, because HighFivesActivity takes a HighFiveData.
        final HighFiveData highFiveData = new HighFiveData();
        for (FollowersSummary.FollowUser f : followUsers) {
            HighFiveData.HighFive highFive = new HighFiveData.HighFive();
            highFive.athleteId = f.id;
            highFive.firstName = f.firstName;
            highFive.lastName = f.lastName;
            highFive.follow = f.follow;
            highFive.imageUrl = f.imageUrl;
            highFive.location = f.location;
            highFiveData.highFives.add(highFive);
        }

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (following) {
                    // The following title counts only entries whose follow value matches
                    // "following"; with 8 users of whom 3 are marked following, the title is
                    // "Following 3".
                    HighFivesActivity.startActivity(getContext(), highFiveData, "Following " + getFollowingCount(highFiveData));
                } else {
                    // The follower title uses the full list size, for example "8 Followers"; this
                    // tile appears only with more than five users, so the plural "s" is always
                    // added.
                    HighFivesActivity.startActivity(getContext(), highFiveData, getFollowerCount(highFiveData) + " " + "Follower" + (highFiveData.highFives.size() > 1 ? "s" : ""));
                }
            }
        });
    }

    /**
     * The comparison ignores case, so "Following" and "FOLLOWING" both count.
     */
    private int getFollowingCount(HighFiveData highFiveData) {
        int followingCount = 0;
        for (HighFiveData.HighFive h : highFiveData.highFives) {
            if (h.follow.equalsIgnoreCase("following")) {
                ++followingCount;
            }
        }
        return followingCount;
    }

    private int getFollowerCount(HighFiveData highFiveData) {
        return highFiveData.highFives.size();
    }

    /**
     * Slots one to four are hidden along with both fifth-slot variants.
     */
    private void setOtherViewsGone(View rootView) {
        rootView.findViewById(R.id.follower1).setVisibility(View.GONE);
        rootView.findViewById(R.id.follower2).setVisibility(View.GONE);
        rootView.findViewById(R.id.follower3).setVisibility(View.GONE);
        rootView.findViewById(R.id.follower4).setVisibility(View.GONE);
        rootView.findViewById(R.id.follower5).setVisibility(View.GONE);
        rootView.findViewById(R.id.follower5_masked).setVisibility(View.GONE);
    }
}
