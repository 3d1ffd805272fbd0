/*
 * Shows another user's profile, whose id comes from the fragment arguments, and lets the viewer
 * follow, unfollow or cancel a pending follow request. Each onResume covers the profile with a
 * loading child fragment and fetches the profile. A private profile that the viewer does not
 * follow gets only the header and the follow button. Any other profile also starts stats and
 * follower-summary requests, fills the header, goal and weekly/monthly pager at once, and builds
 * the recent-workouts pager. Every Rx request goes into one CompositeSubscription that onPause
 * clears, and the open unfollow dialog and the chosen followers/following tab are kept across
 * recreation through the saved instance state.
 */
package com.melvato.movecoachlib.ui.profile;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.model.MilestoneSchedule;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.repository.FetchFollowersSummary;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullStats;
import com.melvato.movecoachlib.repository.FollowRequest;
import com.melvato.movecoachlib.repository.UnFollowRequest;
import com.melvato.movecoachlib.repository.UserFullProfileRepository;
import com.melvato.movecoachlib.repository.UserFullStatsRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPDisconnectedFragment;
import com.melvato.movecoachlib.ui.PPLoadingFragment;
import com.melvato.movecoachlib.ui.PPSeeAllMilestonesActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class PPOtherUsersProfileFragment extends PPBaseFragment {
    private static final String TAG = "PPOtherUsersProfileFragment";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreateView, so the unfollow
     * dialog and the followers/following tab come back after recreation.
     */
    private static final String UNFOLLOW_ALERT_SHOWING = "unfollow";
    private static final String KEY_SHOW_FOLLOWING = "KEY_SHOW_FOLLOWING";
    /**
     * Argument key under which newInstance stores the viewed user's id and onCreateView reads it
     * back.
     */
    private static final String ARG_USER_ID = "USER_ID";

    // Passed to PPProfileFollowersFragment to tell which list is shown.
    private static final boolean FOLLOWING = true;
    private static final boolean FOLLOWERS = false;

    /**
     * Request and fetch objects belong to this fragment instance. Every request they start is
     * added to dataSubscription, so onPause can stop them all at once.
     */
    private FollowRequest followRequest = new FollowRequest();
    private UnFollowRequest unFollowRequest = new UnFollowRequest();
    private FetchFollowersSummary fetchFollowersSummary = new FetchFollowersSummary();
    private FetchUserFullStats fetchUserFullStats = new FetchUserFullStats();
    private FetchUserFullProfile fetchUserFullProfile = new FetchUserFullProfile();
    private UserFullStatsRepository userFullStatsRepository = new UserFullStatsRepository();
    private UserFullProfileRepository userFullProfileRepository = new UserFullProfileRepository();
    /**
     * Holds every live Rx subscription. It is cleared, not unsubscribed, in onPause, so it stays
     * usable for the fetches that the next onResume adds.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();

    /**
     * Starts as an empty object, not null. The weekly/monthly buttons and the unfollow dialog read
     * it before any fetch has finished, and each loaded profile replaces it.
     */
    private PPUserFullProfile userFullProfile = new PPUserFullProfile();
    /**
     * Both lists start empty and non-null. onGetFollowerSummary replaces them with the fetched
     * lists, which the followers/following buttons then re-show without a new request.
     */
    private ArrayList<FollowersSummary.FollowUser> followers = new ArrayList<>();
    private ArrayList<FollowersSummary.FollowUser> following = new ArrayList<>();
    /**
     * Replaced in onCreateView by the id from the arguments. It is used to fetch the profile and
     * stats and to open the milestones screen.
     */
    private String userId = "";

    private View mProfileView;
    private ImageView mProfileImage;
    private TextView mName;
    private TextView mAthleteType;
    private TextView mAthleteLocation;
    private View mLatestStats;

    private View mMilestones;
    private ImageView mMilestoneBadgeLeft;
    private ImageView mMilestoneBadgeRight;
    private ImageView mMilestoneBadgeCenter;
    private TextView mMilestoneTextTop;
    private TextView mMilestoneTextBottom;
    private TextView mMilestoneSeeAll;
    private ImageView mMilestoneArrow;
    private View mMilestoneContainer;

    private View mRecentWorkouts;
    private View mFollowers;
    private View mPersonalStats;
    private View mGoals;
    private TextView mGoalName;
    private TextView mGoalInfo;
    private TextView mYourContributionTitle;
    private TextView mYourContributionValue;
    private TextView mCompanyContributionTitle;
    private TextView mCompanyContributionValue;
    private TextView mChallengeStatsTitle;
    private LinearLayout mChallengeStatsContainer;
    private TextView mPersonalStatsTitle;
    private TextView mFollowersTitle;
    private LinearLayout mPersonalStatsList;
    private Button mFollowersButton;
    private Button mFollowingButton;
    private Button mWeeklyStatsButton;
    private Button mMonthlyStatsButton;

    private ViewPager workoutsViewPager;
    // Layout height of the recent workouts pager before any reduction.
    private Integer recentWorkoutsPagerHeight;

    private View privateProfileView;

    private Button followButton;

    /**
     * Set to true just before the unfollow dialog is shown, and back to false by each of its three
     * exits: No, Yes and cancel. onSaveInstanceState stores it so a recreated fragment can reopen
     * the dialog.
     */
    private boolean isUnfollowAlertShowing = false;

    public PPOtherUsersProfileFragment() {
        // Required empty public constructor
    }

    /**
     * The user id goes into the arguments Bundle rather than a field, so it survives fragment
     * recreation and onCreateView can read it each time the view is built.
     */
    public static PPOtherUsersProfileFragment newInstance(String userId) {
        PPOtherUsersProfileFragment fragment = new PPOtherUsersProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the user id from the arguments, binds every view, wires the follow-list and
     * stats-period toggle buttons, and restores state saved earlier. Nothing is fetched here:
     * onResume starts the loading. getArguments() must be non-null, which newInstance ensures.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        userId = getArguments().getString(ARG_USER_ID);
        View view = inflater.inflate(R.layout.fragment_ppprofile, container, false);
        mProfileView = view.findViewById(R.id.profile);
        mProfileImage = (ImageView) view.findViewById(R.id.profile_pic);
        mName = (TextView) view.findViewById(R.id.name);
        mAthleteType = (TextView) view.findViewById(R.id.athlete_type);
        mAthleteLocation= (TextView) view.findViewById(R.id.athlete_location);
        mLatestStats = view.findViewById(R.id.stats_wrapper);

        mMilestones = view.findViewById(R.id.milestones_wrapper);
        mRecentWorkouts = view.findViewById(R.id.recent_workouts_wrapper);
        mPersonalStats = view.findViewById(R.id.personal_stats_wrapper);
        mFollowers = view.findViewById(R.id.followers_wrapper);
        mGoals = view.findViewById(R.id.goals_wrapper);

        mGoalName = (TextView) view.findViewById(R.id.goal_name);
        mGoalInfo = (TextView) view.findViewById(R.id.goal_info);
        mYourContributionTitle = (TextView) view.findViewById(R.id.stats_your_contribution_title);
        mYourContributionValue = (TextView) view.findViewById(R.id.stats_your_contribution_value);
        mCompanyContributionTitle = (TextView) view.findViewById(R.id.stats_company_contribution_title);
        mCompanyContributionValue = (TextView) view.findViewById(R.id.stats_company_contribution_value);
        mChallengeStatsTitle = (TextView) view.findViewById(R.id.challenge_stats_title);
        mPersonalStatsTitle = (TextView) view.findViewById(R.id.personal_stats_title);
        mPersonalStatsList = (LinearLayout) view.findViewById(R.id.personal_stats_list);
        mFollowersTitle = (TextView) view.findViewById(R.id.followers_title);
        mFollowersButton = (Button) view.findViewById(R.id.followers_button);
        mFollowingButton = (Button) view.findViewById(R.id.following_button);
        mWeeklyStatsButton = (Button) view.findViewById(R.id.weekly_button);
        mMonthlyStatsButton = (Button) view.findViewById(R.id.monthly_button);
        mMilestoneSeeAll = (TextView) view.findViewById(R.id.milestones_see_all_button);
        mMilestoneBadgeLeft = (ImageView) view.findViewById(R.id.milestone_left_badge);
        mMilestoneBadgeRight = (ImageView) view.findViewById(R.id.milestone_right_badge);
        mMilestoneBadgeCenter = (ImageView) view.findViewById(R.id.milestone_keep_going_badge);
        mMilestoneTextTop = (TextView) view.findViewById(R.id.milestone_progress_distance);
        mMilestoneTextBottom = (TextView) view.findViewById(R.id.milestone_progress_unit);
        mMilestoneContainer = view.findViewById(R.id.milestone_progress_container);
        mMilestoneArrow = (ImageView) view.findViewById(R.id.milestone_arrow);
        mChallengeStatsContainer = (LinearLayout) view.findViewById(R.id.challenge_stats_container);
        privateProfileView = view.findViewById(R.id.private_profile_wrapper);
        Button button = (Button)view.findViewById(R.id.profile_pic_button);
        ImageView cameraImage = (ImageView)view.findViewById(R.id.camera_icon);
        followButton = (Button)view.findViewById(R.id.follow_button);

        // Reopens the unfollow dialog if it was open when the state was saved. followButton is
        // already bound at this point, and the dialog's Yes handler reads userFullProfile only
        // when clicked, so by then the fetched profile can be in place.
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean(UNFOLLOW_ALERT_SHOWING)) {
                showUnfollowAlert();
            }
        }

        // Hide the camera icon (can't edit other users' pics!)
        cameraImage.setVisibility(View.GONE);

        mYourContributionTitle.setText("Participant's Contribution");
        // The challenge stats block is hidden for one app_type value and is shown for every other
        // value later, in onGetUserProfile and onGetFullUserStats.
        if (getString(R.string.app_type).equals("runcoach")) {
            // Remove the whole challenge stats component.
            mChallengeStatsContainer.setVisibility(View.GONE);
        }

        // Opens the milestones screen for the viewed user, using the userId read from the
        // arguments rather than the logged-in user's.
        mMilestoneSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPSeeAllMilestonesActivity.startActivity(getContext(), userId);
            }
        });

        // Switches the list to followers from the stored list. No request is made, so before a
        // summary arrives this shows the initial empty list, titled "0 FOLLOWERS".
        mFollowersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFollowersButton.setSelected(true);
                mFollowingButton.setSelected(false);
                if (followers != null) {
                    setFollowers(followers);
                }
            }
        });

        // Mirror of the followers button: re-shows the stored following list with no new request.
        mFollowingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFollowersButton.setSelected(false);
                mFollowingButton.setSelected(true);
                if (following != null) {
                    setFollowing(following);
                }
            }
        });

        // Followers is the default tab. A saved KEY_SHOW_FOLLOWING of true flips it, and
        // onGetFollowerSummary later reads this selection to decide which list to fill.
        mFollowersButton.setSelected(true);
        mFollowingButton.setSelected(false);

        if (savedInstanceState != null) {
            boolean showFollowing = savedInstanceState.getBoolean(KEY_SHOW_FOLLOWING);
            if (showFollowing) {
                mFollowingButton.setSelected(true);
                mFollowersButton.setSelected(false);
            }
        }

        // Rebuilds the stats pager with the weekly pages. userFullProfile is never null here, so
        // before a profile loads the pager is built from the empty initial object's fields.
        mWeeklyStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWeeklyStatsButton.setSelected(true);
                mMonthlyStatsButton.setSelected(false);
                if (userFullProfile != null) {
                    setWeeklyMonthlyStats(userFullProfile, true);
                }
            }
        });

        mMonthlyStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWeeklyStatsButton.setSelected(false);
                mMonthlyStatsButton.setSelected(true);
                if (userFullProfile != null) {
                    setWeeklyMonthlyStats(userFullProfile, false);
                }
            }
        });

        // Weekly is the default period. It is not saved in the instance state, so recreation
        // always returns to weekly.
        mWeeklyStatsButton.setSelected(true);
        mMonthlyStatsButton.setSelected(false);

        // Now that the views are loaded, apply all typefaces.
        FontManager.setTypeface(mName, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(mAthleteType, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(mLatestStats, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mMilestones, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mRecentWorkouts, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mGoals, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mGoalName, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mGoalInfo, FontManager.OPENSANS_REGULAR);
        FontManager.setTypeface(mYourContributionTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(mYourContributionValue, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mCompanyContributionTitle, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(mCompanyContributionValue, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mChallengeStatsTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mPersonalStatsTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mFollowersTitle, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mFollowersButton, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mFollowingButton, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mMilestoneSeeAll, FontManager.OPENSANS_SEMIBOLD);
        FontManager.setTypeface(privateProfileView, FontManager.OPENSANS_BOLD);
        FontManager.setTypeface(mAthleteLocation, FontManager.OPENSANS_REGULAR);

        // Clear the bottom padding.
        view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), 0);
        return view;
    }



    /**
     * Rebuilds the follow button from userFullProfile.follow, including a new click listener, so
     * calling it again after a state change fully replaces the old behaviour. follow must be
     * non-null, or equalsIgnoreCase throws NullPointerException. "notAllowed" is matched ignoring
     * case and hides the button.
     */
    private void setUpFollowButton() {
        // Need to determine if this user should be able to follow the other user at all.
        // This can be determined from the "follow" field in the user object.
        if (userFullProfile.follow.equalsIgnoreCase("notAllowed")) {
            Log.i(TAG, "NOT ALLOWED TO FOLLOW");
            followButton.setVisibility(View.GONE);
        } else {
            followButton.setVisibility(View.VISIBLE);
            followButton.setEnabled(true);
            Log.i(TAG, "FOLLOW STATE: " + userFullProfile.follow);
            // Unlike the notAllowed check, the switch on a String is case-sensitive. Any value
            // other than exactly "notfollowing", "following" or "pending", for example
            // "Following", falls to default and hides the button.
            switch (userFullProfile.follow) {
                case "notfollowing":
                    // No relationship exists. Either one can follow the other,
                    // but the first has not initiated yet.
                    followButton.setText("+ Follow");
                    followButton.setTextColor(getContext().getResources().getColor(R.color.windowBackground));
                    followButton.setBackground(getResources().getDrawable(R.drawable.button_sharp_corners));
                    // Sends a follow request for the viewed athlete, run on the io scheduler with
                    // the result handled on the main thread. The button is disabled right after
                    // subscribing and re-enabled by either the success or the error callback.
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Follow this user...
                            dataSubscription.add(followRequest.execute(userFullProfile.athleteId)
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Action1<Boolean>() {
                                        @Override
                                        public void call(Boolean aBoolean) {
                                            followButton.setEnabled(true);
                                            if (aBoolean) {
                                                // A successful follow moves to "pending", not
                                                // "following": the request waits for the other user
                                                // to accept. A false result leaves follow unchanged,
                                                // so the rebuilt button looks as before.
                                                userFullProfile.follow = "pending";
                                            }
                                            setUpFollowButton();
                                        }
                                    }, new Action1<Throwable>() {
                                        @Override
                                        public void call(Throwable throwable) {
                                            if (throwable != null) throwable.printStackTrace();
                                            // Re-enable follow button.
                                            followButton.setEnabled(true);
                                        }
                                    }));
                            // Disabling here stops a second tap from sending another request while
                            // the first is in flight.
                            followButton.setEnabled(false);
                        }
                    });
                    break;
                case "following":
                    // This user is following the other.
                    followButton.setText("Following");
                    followButton.setTextColor(getContext().getResources().getColor(R.color.following));
                    followButton.setBackground(getResources().getDrawable(R.drawable.following_button));
                    // Tapping Following asks for confirmation first. The button stays disabled
                    // until the dialog is answered or cancelled.
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Stop following this user...
                            showUnfollowAlert();
                            followButton.setEnabled(false);
                        }
                    });
                    break;
                case "pending":
                    // This user has requested to follow the other, but the other
                    // has not accepted yet.
                    followButton.setText("Pending");
                    followButton.setTextColor(getContext().getResources().getColor(R.color.windowBackground));
                    followButton.setBackground(getResources().getDrawable(R.drawable.pending_button));
                    // A pending request is cancelled through the same confirmation dialog and
                    // unfollow request as an accepted follow.
                    followButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel follow request...
                            showUnfollowAlert();
                            followButton.setEnabled(false);
                        }
                    });
                    break;
                // Reached for any follow value the switch does not name. The button is hidden,
                // though it was made visible and enabled just above.
                default:
                    followButton.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Builds and shows the unfollow confirmation. Each exit clears isUnfollowAlertShowing. No and
     * cancel re-enable the follow button at once. Yes re-enables it only when the unfollow request
     * ends, with either success or error.
     */
    private void showUnfollowAlert() {
        Log.i(TAG, "Showing unfollow alert");
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Unfollow this user?");
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isUnfollowAlertShowing = false;
                followButton.setEnabled(true);
            }
        });
        // Yes sends the unfollow request for userFullProfile.athleteId, read at click time. On
        // success follow becomes "notfollowing" and the button is rebuilt. On error only the
        // button is re-enabled and the follow state stays as it was.
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                isUnfollowAlertShowing = false;
                dataSubscription.add(unFollowRequest.execute(userFullProfile.athleteId)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Boolean>() {
                            @Override
                            public void call(Boolean aBoolean) {
                                followButton.setEnabled(true);
                                if (aBoolean) {
                                    userFullProfile.follow = "notfollowing";
                                }
                                setUpFollowButton();
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                if (throwable != null) throwable.printStackTrace();
                                // Re-enable follow button.
                                followButton.setEnabled(true);
                            }
                        }));
            }
        });
        // Back press or a tap outside the dialog counts as No: the follow state is unchanged and
        // the button is re-enabled.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                isUnfollowAlertShowing = false;
                followButton.setEnabled(true);
            }
        });
        // Set before show() so a state save that happens while the dialog is open records it as
        // showing.
        isUnfollowAlertShowing = true;
        builder.show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume reloads the whole profile, so a return from another screen shows current
        // follow state and stats. The loading screen is put back each time.
        getDataForOtherUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops every in-flight request so none of their callbacks touch views or commit fragment
        // transactions while the fragment is paused. clear() keeps dataSubscription reusable for
        // the next onResume.
        dataSubscription.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves whether the following tab is selected, read back as KEY_SHOW_FOLLOWING in
        // onCreateView.
        outState.putBoolean(UNFOLLOW_ALERT_SHOWING, isUnfollowAlertShowing);
        outState.putBoolean(KEY_SHOW_FOLLOWING, mFollowingButton.isSelected());
    }

    /**
     * Hides the profile and puts a loading fragment in profile_container. commitAllowingStateLoss
     * lets the swap commit even if the state has already been saved.
     */
    private void showLoadingScreen() {
        mProfileView.setVisibility(View.GONE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.profile_container, new PPLoadingFragment())
                .commitAllowingStateLoss();
    }

    /**
     * Looks for the loading fragment's icon in this fragment's view. If it is found, the profile
     * fades in over it; if not, nothing changes and mProfileView stays hidden as showLoadingScreen
     * left it. getView() must be non-null.
     */
    private void hideLoadingScreen() {
        View loadingView = getView().findViewById(R.id.loading_icon);
        if (loadingView != null) {
            App.crossfadeViews(mProfileView, loadingView);
        }
    }

    // Loads the other user's profile; for a visible profile, also loads
    // their stats, followers summary and recent workouts.
    private void getDataForOtherUser() {
        // The loading screen goes up before the fetch, so a slow or failing request never shows a
        // half-filled profile.
        showLoadingScreen();

        // Fetches the profile on the io scheduler and handles it on the main thread. A null
        // profile does nothing, which leaves the loading screen up until the next resume fetches
        // again.
        dataSubscription.add(fetchUserFullProfile.executeForUserId(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<PPUserFullProfile>() {
                    @Override
                    public void call(PPUserFullProfile ppUserFullProfile) {
                        if (ppUserFullProfile != null) {
                            // Show private profile if "showprofile" == "Private"
                            // and the logged-in user is not following the user.
                            // "following" is the only way to see the profile.
                            if (ppUserFullProfile.showprofile.equalsIgnoreCase("private")
                                    && !ppUserFullProfile.follow.equalsIgnoreCase("following")) {
                                onGetPrivateProfile(ppUserFullProfile);
                                hideLoadingScreen();
                            } else {
                                // User has permission to view entire profile.
                                dataSubscription.add(fetchUserFullStats.executeForUserId(userId)
                                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<PPUserFullStats>() {
                                            @Override
                                            public void call(PPUserFullStats ppUserFullStats) {
                                                if (ppUserFullStats != null) {
                                                    // The loading screen is hidden only when non-null
                                                    // stats arrive. A null result leaves it showing; an
                                                    // error gives way to the disconnected screen.
                                                    hideLoadingScreen();
                                                    onGetFullUserStats(ppUserFullStats);
                                                }
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                if (throwable != null) throwable.printStackTrace();
                                                // A stats error replaces the loading fragment with
                                                // the disconnected one, but mProfileView stays
                                                // hidden because hideLoadingScreen is not called on
                                                // this path.
                                                getChildFragmentManager().beginTransaction()
                                                        .replace(R.id.profile_container, new PPDisconnectedFragment())
                                                        .commitAllowingStateLoss();
                                            }
                                        }));

                                // Go straight into the Followers fragment,
                                // since we already know the athlete id of the other user.
                                Log.i(TAG, "executing fetch follower summary for other user: " + ppUserFullProfile.athleteId);
                                // Starts the follower-summary request next to the stats request,
                                // so the two run independently. A null summary or an error is only
                                // logged, and the followers section keeps whatever it showed
                                // before.
                                dataSubscription.add(fetchFollowersSummary.execute(false,
                                        ppUserFullProfile.athleteId, "0")
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new Action1<FollowersSummary>() {
                                            @Override
                                            public void call(FollowersSummary followersSummary) {
                                                if (followersSummary != null) {
                                                    onGetFollowerSummary(followersSummary);
                                                } else {
                                                    Log.i(TAG, "followers summary was null!");
                                                }
                                            }
                                        }, new Action1<Throwable>() {
                                            @Override
                                            public void call(Throwable throwable) {
                                                if (throwable != null) throwable.printStackTrace();
                                            }
                                        }));
                                // Fills the header, weekly/monthly stats and goal from the profile
                                // right away, without waiting for the stats or follower requests
                                // started above.
                                onGetUserProfile(ppUserFullProfile);
                                // Convert workout briefs to full workouts, which are required to set the adapter.
                                ArrayList<CompletedWorkout> completedWorkouts = new ArrayList<>();
                                // ppUserFullProfile.workouts must be non-null for this loop. Each
                                // brief becomes a CompletedWorkout in the same order, and
                                // setRecentWorkouts groups them into pages of three.
                                for (PPUserFullProfile.WorkoutBrief brief : ppUserFullProfile.workouts) {
                                    completedWorkouts.add(CompletedWorkout.createFromBrief(brief));
                                }
                                setRecentWorkouts(completedWorkouts);
                            }
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        if (throwable != null) throwable.printStackTrace();
                        // The loading screen gives way to the disconnected one; the next resume
                        // fetches the profile again.
                        getChildFragmentManager().beginTransaction()
                                .replace(R.id.profile_container, new PPDisconnectedFragment())
                                .commitAllowingStateLoss();
                    }
                }));
    }

    /**
     * Hides the followers section when both lists are empty. The stored lists then keep their
     * earlier values, so toggling tabs still shows those.
     */
    private void onGetFollowerSummary(FollowersSummary followersSummary) {
        // Hide followers section if there are no followers and no following.
        if (followersSummary.followers.size() == 0 && followersSummary.following.size() == 0) {
            mFollowers.setVisibility(View.GONE);
        } else {
            // Stores the fetched list references for the tab buttons, while the fragment shown now
            // gets a new ArrayList copy of the list.
            followers = followersSummary.followers;
            following = followersSummary.following;
            // Fills only the list of the tab that is selected now, which may be the following tab
            // restored from the saved state. The other list is shown when its button is tapped.
            if (mFollowersButton.isSelected()) {
                setFollowers(new ArrayList<>(followersSummary.followers));
            } else {
                setFollowing(new ArrayList<>(followersSummary.following));
            }
        }
    }

    /**
     * Fills the sections that depend on the stats request: personal stats and milestones always,
     * and challenge stats for every app_type except the one that hides them.
     */
    private void onGetFullUserStats(PPUserFullStats stats) {
        // These are the full stats of the other user.
        setPersonalStats(stats.personStats);
        setMilestoneStats(stats.milestoneSchedule);
        // Outside the runcoach app, show the challenge stats.
        if (!getString(R.string.app_type).equals("runcoach")) {
            setChallengeStats(stats.companyStats);
        }
    }

    /**
     * Shows only the header and the follow button, and hides every other section. The first name
     * must be at least one character long, or substring(0, 1) throws StringIndexOutOfBoundsException;
     * an empty last name is left out. Only the first letter is changed: "jane" and "o'neil" give
     * "Jane O'neil".
     */
    private void onGetPrivateProfile(PPUserFullProfile user) {
        // Stored so the follow button, and the unfollow dialog it may open, act on this user's
        // athleteId and follow state.
        userFullProfile = user;

        setUpFollowButton();

        // Format the name string.
        mName.setText(user.firstName.substring(0, 1).toUpperCase() + user.firstName.substring(1) +
                (user.lastName.isEmpty() ? "" : " " +
                user.lastName.substring(0, 1).toUpperCase() + user.lastName.substring(1)));
        mAthleteLocation.setText(user.location);
        mAthleteType.setText(user.athleteType);
        updateProfilePic(user.image);

        // The private notice is shown, and the challenge container is hidden here whatever the
        // app_type; only onGetUserProfile can show it again.
        privateProfileView.setVisibility(View.VISIBLE);



        mGoals.setVisibility(View.GONE);
        mChallengeStatsContainer.setVisibility(View.GONE);
        mPersonalStats.setVisibility(View.GONE);
        mFollowers.setVisibility(View.GONE);
        mMilestones.setVisibility(View.GONE);
        mLatestStats.setVisibility(View.GONE);
        mRecentWorkouts.setVisibility(View.GONE);
    }

    /**
     * Full-profile counterpart of onGetPrivateProfile. It formats the name by the same rules, so
     * firstName needs at least one character, then shows every section that the private path
     * hides.
     */
    private void onGetUserProfile(PPUserFullProfile user) {
        userFullProfile = user;

        setUpFollowButton();

        // Format the name string.
        mName.setText(user.firstName.substring(0, 1).toUpperCase() + user.firstName.substring(1) +
                (user.lastName.isEmpty() ? "" : " " +
                user.lastName.substring(0, 1).toUpperCase() + user.lastName.substring(1)));
        mAthleteLocation.setText(user.location);
        mAthleteType.setText(user.athleteType);
        updateProfilePic(user.image);
        privateProfileView.setVisibility(View.GONE);
        mGoals.setVisibility(View.VISIBLE);
        // The challenge container is shown only when app_type differs from the value that hid it
        // in onCreateView, so for that app it stays hidden.
        if (!getString(R.string.app_type).equals("runcoach")) {
            mChallengeStatsContainer.setVisibility(View.VISIBLE);
        }
        mPersonalStats.setVisibility(View.VISIBLE);
        mFollowers.setVisibility(View.VISIBLE);
        mMilestones.setVisibility(View.VISIBLE);
        mLatestStats.setVisibility(View.VISIBLE);
        mRecentWorkouts.setVisibility(View.VISIBLE);
        mPersonalStatsTitle.setText(getString(R.string.profile_personal_stats, user.firstName));
        // Builds the stats pager for whichever period button is selected, weekly by default, so a
        // reload keeps the period the viewer chose.
        setWeeklyMonthlyStats(user, mWeeklyStatsButton.isSelected());
        // Set up the goals section by either showing the current goal or a
        // blank state.
        if (user.goal != null) {
            mGoalName.setText(user.goal.name);
            // With a goal, distance must be non-null. An empty distance chooses the format string
            // that takes only the date. Without a goal, a fixed "No goal currently set" title and
            // an empty info line are shown.
            if (user.goal.distance.equals("")) {
                mGoalInfo.setText(getString(R.string.profile_current_goal_info_no_distance, user.goal.dateFormatted));
            } else {
                mGoalInfo.setText(getString(R.string.profile_current_goal_info, user.goal.distance,
                        user.goal.dateFormatted));
            }
        } else {
            mGoalName.setText("No goal currently set");
            mGoalInfo.setText("");
        }



    }

    /**
     * The title is plural for 0 and for 2 or more: 0 gives "0 FOLLOWERS", 1 gives "1 FOLLOWER", 5
     * gives "5 FOLLOWERS". The list fragment gets the viewed user's firstName from
     * userFullProfile, which must already be loaded for the name to be correct.
     */
    private void setFollowers(ArrayList<FollowersSummary.FollowUser> followers) {
        mFollowersTitle.setText(followers.size() + " FOLLOWER"
                + (followers.size() > 1 || followers.size() == 0 ? "S" : ""));

        FragmentManager fragmentManager = getChildFragmentManager();

        // Replaces any earlier list fragment in followers_container. commit() throws
        // IllegalStateException if run after the state is saved; the request callbacks that reach
        // here are stopped in onPause, which comes before the save.
        fragmentManager.beginTransaction()
                .replace(R.id.followers_container, PPProfileFollowersFragment.newInstance(
                        followers, FOLLOWERS, false, userFullProfile.firstName)).commit();
    }

    /**
     * Same as setFollowers but for the following list. The title has no plural form: 1 gives "1
     * FOLLOWING".
     */
    private void setFollowing(ArrayList<FollowersSummary.FollowUser> following) {
        mFollowersTitle.setText(following.size() + " FOLLOWING");

        FragmentManager fragmentManager = getChildFragmentManager();

        fragmentManager.beginTransaction()
                .replace(R.id.followers_container, PPProfileFollowersFragment.newInstance(
                        following, FOLLOWING, false, userFullProfile.firstName)).commit();
    }


    /**
     * Does nothing when there is no current milestone image, leaving the section as the layout
     * defines it. Badge URLs are API_BASE_URL with the returned URI appended.
     */
    private void setMilestoneStats(final MilestoneSchedule milestoneSchedule) {
        if (milestoneSchedule.getCurrentMilestoneImageURI() != null) {
            // A schedule with only a current milestone gets one large centre badge, with the two
            // small badges, the arrow and the distance text hidden.
            if (milestoneSchedule.isCurrentMilestoneOnly()) {
                // Display big single badge only.
                mMilestoneBadgeRight.setVisibility(View.GONE);
                mMilestoneBadgeLeft.setVisibility(View.GONE);
                mMilestoneTextTop.setVisibility(View.GONE);
                mMilestoneTextBottom.setVisibility(View.GONE);
                mMilestoneArrow.setVisibility(View.GONE);
                mMilestoneBadgeCenter.setVisibility(View.VISIBLE);
                Glide.with(getContext())
                        .load(RuncoachAPI.API_BASE_URL + milestoneSchedule.getCurrentMilestoneImageURI())
                        .into(mMilestoneBadgeCenter);
            } else {
                // Otherwise, display the mini-badges (left) and (right).
                Glide.with(getContext())
                        .load(RuncoachAPI.API_BASE_URL + milestoneSchedule.getCurrentMilestoneImageURI())
                        .into(mMilestoneBadgeLeft);
                // Otherwise the current milestone goes in the left badge and the next one in the
                // right badge, with the remaining distance shown between them.
                Glide.with(getContext())
                        .load(RuncoachAPI.API_BASE_URL + milestoneSchedule.getNextMilestoneImageURI())
                        .into(mMilestoneBadgeRight);
                // Split the distance to next milestone into the number and the
                // unit. We split on the first space only, so the rest of the
                // string is contained in part [1].
                String[] milestoneDistanceSplit =
                        milestoneSchedule.getDistanceToNext().split(" ", 2);
                // Splitting with a limit of 2: "3.2 miles" gives "3.2" and "miles", and "12 km to
                // go" gives "12" and "km to go". A string with no space gives a single element,
                // and reading [1] then throws ArrayIndexOutOfBoundsException.
                mMilestoneTextTop.setText(milestoneDistanceSplit[0]);
                mMilestoneTextBottom.setText(milestoneDistanceSplit[1]);
            }
        }
    }


    /**
     * The unit word in the title follows the stored user's measurement setting from SharedPrefs,
     * not the viewed profile's. Both contribution values are formatted by
     * MeasureUtils.formatDistance.
     */
    private void setChallengeStats(PPUserFullStats.CompanyStats stats) {
        mChallengeStatsTitle.setText(getString(R.string.profile_challenge_stats,
                SharedPrefs.getUser().useMetric() ? "Kilometers" : "Miles"));
        mYourContributionValue.setText(MeasureUtils.formatDistance(stats.personal));
        mCompanyContributionValue.setText(MeasureUtils.formatDistance(stats.total));
    }

    // Picks the singular or plural distance unit for the user's measurement system.
    private String getFormattedStatUnit(double value) {
        // Singular only for exactly 1.0, in either system: 1.0 gives "km" or "mile", while 0.5,
        // 2.0 and 1.04 give "kms" or "miles". The unit system also comes from the stored user in
        // SharedPrefs.
        return SharedPrefs.getUser().useMetric()
                ? (value == 1.0 ? "km" : "kms")
                : (value == 1.0 ? "mile" : "miles");
    }


    /**
     * Emptied first, so repeated loads on each resume do not stack duplicate rows. Rows are
     * appended in a fixed order, and setPersonalStat skips any value equal to zero.
     */
    private void setPersonalStats(PPUserFullStats.PersonStats stats) {
        // Populate the personal stats from the API call fields.
        mPersonalStatsList.removeAllViews();
        // The total-distance row appears only when the App check passes. Every other row depends
        // only on its value being non-zero.
        if (App.isRuncoach()) {
            setPersonalStat(getString(R.string.fa_road), stats.totalDistance,
                    getFormattedStatUnit(stats.totalDistance) + " logged");
        }

        // The distance rows are labelled with verbs such as "stepped" and "ran". Workouts,
        // milestones and points have no unit and use fixed labels.
        setPersonalStat(getString(R.string.fa_bullseye), stats.steppedMiles,
                getFormattedStatUnit(stats.steppedMiles) + " stepped");
        setPersonalStat(getString(R.string.fa_road), stats.runMiles,
                getFormattedStatUnit(stats.runMiles) + " ran");
        setPersonalStat(getString(R.string.fa_road), stats.walkMiles,
                getFormattedStatUnit(stats.walkMiles) + " walked");
        setPersonalStat(getString(R.string.fa_bicycle), stats.bikeMiles,
                getFormattedStatUnit(stats.bikeMiles) + " cycled");
        setPersonalStat(getString(R.string.fa_life_ring), stats.swimMiles,
                getFormattedStatUnit(stats.swimMiles) + " swam");
        setPersonalStat(getString(R.string.fa_tachometer), stats.workouts,
                "workouts logged");
        setPersonalStat(getString(R.string.fa_trophy), stats.milestones,
                "total milestones");
        setPersonalStat(getString(R.string.fa_database), stats.points, "points earned");

        // Empty state when no stat rows were added.
        if (mPersonalStatsList.getChildCount() == 0) {
            // Reached only when every stat was zero and no row was added. A centred "Keep Moving"
            // text then stands in for the list.
            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            // Convert dp to pixels for 16dp vertical padding above
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // Adding 0.5 before the int cast rounds to the nearest pixel: at density 2.0, 16 × 2.0
            // + 0.5 = 32.5, which becomes 32 px; at density 2.625, 42.5 becomes 42 px.
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop() + (int) (16 * scale + 0.5f), tv.getPaddingRight(), tv.getPaddingBottom());
            tv.setText("Keep Moving");
            tv.setGravity(Gravity.CENTER);
            tv.setTextSize(12);
            tv.setTextColor(getContext().getResources().getColor(R.color.runcoach_mid_light_gray));
            FontManager.setTypeface(tv, FontManager.OPENSANS_BOLD);
            mPersonalStatsList.addView(tv, mPersonalStatsList.getChildCount());
        }
    }

    /**
     * Appends one row for a non-zero value. Negative values are not filtered out and still get a
     * row.
     */
    private void setPersonalStat(String icon, double value, String statText) {
        if (value != 0) {
            // Inflate the row.
            View statItem = View.inflate(getContext(), R.layout.row_personal_stats, null);
            Button bullet = (Button) statItem.findViewById(R.id.personal_stats_bullet);
            TextView stat = (TextView) statItem.findViewById(R.id.personal_stat_value);
            bullet.setText(icon);
            // The value is formatted to one decimal and followed by a space and the label, for
            // example value 12.5 with "kms ran".
            stat.setText(MeasureUtils.formatDistanceOneDecimal(value) + " " + statText);
            // Make sure the icon is set to the correct typeface.
            FontManager.setTypeface(bullet, FontManager.FONTAWESOME);
            FontManager.setTypeface(stat, FontManager.OPENSANS_BOLD);
            mPersonalStatsList.addView(statItem, mPersonalStatsList.getChildCount());
        }
    }

    /**
     * Needs getView() to be non-null. The pager field has to be assigned before
     * initRecentWorkoutsAdapter runs, because that method changes the pager's layout height.
     */
    private void setRecentWorkouts(ArrayList<CompletedWorkout> workouts) {
        // Set up the view pager contents.
        workoutsViewPager = (ViewPager) getView().findViewById(R.id.recent_workouts_pager);
        // The layout height is recorded only on the first call. Each later call puts it back
        // before the adapter code subtracts again, so reductions do not add up over reloads: with
        // 2 workouts on every resume, the height stays the original minus 70 dp rather than minus
        // 140 dp.
        if (recentWorkoutsPagerHeight == null) {
            recentWorkoutsPagerHeight = workoutsViewPager.getLayoutParams().height;
        }
        workoutsViewPager.getLayoutParams().height = recentWorkoutsPagerHeight;
        workoutsViewPager.requestLayout();
        // Shown again each time because the zero-workout case hides it, and a later reload may
        // have workouts.
        getView().findViewById(R.id.recent_workouts_cpi).setVisibility(View.VISIBLE);

        // A new adapter on every call. The indicator is rebound to it and starts at page 0.
        ProfilePagerAdapter workoutsAdapter = initRecentWorkoutsAdapter(workouts);
        workoutsViewPager.setAdapter(workoutsAdapter);
        CirclePageIndicator workoutsIndicator = (CirclePageIndicator)
                getView().findViewById(R.id.recent_workouts_cpi);
        workoutsIndicator.setViewPager(workoutsViewPager, 0);
    }

    /**
     * Builds a new adapter of three pages for the chosen period, sets it on the pager, and resets
     * the indicator to the first page. Used both by the period buttons and after each profile
     * load.
     */
    private void setWeeklyMonthlyStats(PPUserFullProfile user, boolean weekly) {
        // Set up the view pager contents.
        ViewPager statsViewPager = (ViewPager) getView().findViewById(R.id.stats_pager);
        ProfilePagerAdapter statsAdapter = initStatsAdapter(user, weekly);

        statsViewPager.setAdapter(statsAdapter);
        statsAdapter.notifyDataSetChanged();
        CirclePageIndicator statsIndicator = (CirclePageIndicator) getView().findViewById(R.id.stats_cpi);
        statsIndicator.setViewPager(statsViewPager, 0);
    }


    /**
     * Returns three pages: the main distance, then the other distance, then workout counts. Each
     * page compares the current period with the one before, using the this/last week or this/last
     * month labels.
     */
    private ProfilePagerAdapter initStatsAdapter(PPUserFullProfile user,
                                                 boolean showWeeklyStats) {
        String thisWeek = getString(R.string.profile_this_week);
        String lastWeek = getString(R.string.profile_last_week);
        String thisMonth = getString(R.string.profile_this_month);
        String lastMonth = getString(R.string.profile_last_month);
        user.useMetric();

        ProfilePagerAdapter statsAdapter = new ProfilePagerAdapter(getChildFragmentManager());

        // The title format strings take the user's athleteVerb and displayUnits, so the wording
        // follows the viewed user's activity and units.
        if (showWeeklyStats) {
            String title = getString(R.string.profile_weekly_stats, user.athleteVerb, user.displayUnits);
            String stat1 = MeasureUtils.formatDistance(user.weeklyCurrentMiles);
            String stat2 = MeasureUtils.formatDistance(user.weeklyPastMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(title, stat1, thisWeek, stat2, lastWeek));

            title = getString(R.string.profile_weekly_other_stats, user.displayUnits);
            stat1 = MeasureUtils.formatDistance(user.weeklyCurrentOtherMiles);
            stat2 = MeasureUtils.formatDistance(user.weeklyPastOtherMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(title, stat1, thisWeek, stat2, lastWeek));

            title = getString(R.string.profile_weekly_workouts);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(title,
                    user.weeklyCurrentWorkouts, thisWeek, user.weeklyPastWorkouts, lastWeek));
        } else {
            String title = getString(R.string.profile_monthly_stats, user.athleteVerb, user.displayUnits);
            String stat1 = MeasureUtils.formatDistance(user.monthlyCurrentMiles);
            String stat2 = MeasureUtils.formatDistance(user.monthlyPastMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(title, stat1, thisMonth, stat2, lastMonth));

            title = getString(R.string.profile_monthly_other_stats, user.displayUnits);
            stat1 = MeasureUtils.formatDistance(user.monthlyCurrentOtherMiles);
            stat2 = MeasureUtils.formatDistance(user.monthlyPastOtherMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(title, stat1, thisMonth, stat2, lastMonth));

            title = getString(R.string.profile_monthly_workouts);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(title,
                    user.monthlyCurrentWorkouts, thisMonth, user.monthlyPastWorkouts, lastMonth));
        }

        return statsAdapter;
    }

    /**
     * Groups workouts into pages of three, in order. 7 workouts give [1,2,3], [4,5,6], [7,–,–]; 5
     * give [1,2,3], [4,5,–]. Empty slots are passed as null.
     */
    private ProfilePagerAdapter initRecentWorkoutsAdapter(ArrayList<CompletedWorkout> workouts) {
        ProfilePagerAdapter workoutsAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        ArrayList<CompletedWorkout> threeWorkouts = new ArrayList<>();

        // Group the workouts into pages of three.
        int i = 0;
        for (CompletedWorkout workout : workouts) {
            threeWorkouts.add(workout);
            i++;
            // Each full group becomes a page. The fragment gets the three elements, not the list,
            // so clearing and reusing threeWorkouts afterwards does not change pages already made.
            if (i == 3) {
                workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(
                        threeWorkouts.get(0), threeWorkouts.get(1),
                        threeWorkouts.get(2), false));
                threeWorkouts.clear();
                i = 0;
            }
        }
        // After the loop i holds the leftover count, 0, 1 or 2, and only a leftover of 1 or 2
        // needs a partly empty page.
        if (i == 2) {
            workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(
                    threeWorkouts.get(0), threeWorkouts.get(1), null, false));
        } else if (i == 1) {
            workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(
                    threeWorkouts.get(0), null, null, false));
        }

        // Change the viewpager height depending on whether or not there are
        // one or two workouts.
        if (workouts.size() == 2) {
            // The height cut depends on the total count only, so 4 or 5 workouts keep the full
            // height even though their last page is partly empty. Counts of 3 or more are never
            // reduced.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70,
                    getResources().getDisplayMetrics());
            // 70 dp for the second workout item and padding seems to be the magic
            // number needed to be subtracted. Not sure why, though..
            params.height -= (int)pixels;
            workoutsViewPager.setLayoutParams(params);
            workoutsViewPager.requestLayout();
            mRecentWorkouts.requestLayout();
        } else if (workouts.size() == 1) {
            // One workout removes 140 dp, converted to pixels for the screen: at density 2.0 that
            // is 280 px taken off the height restored in setRecentWorkouts.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140,
                    getResources().getDisplayMetrics());
            params.height -= (int)pixels;
            workoutsViewPager.setLayoutParams(params);
            workoutsViewPager.requestLayout();
            mRecentWorkouts.requestLayout();
        } else if (workouts.size() == 0) {
            // With no workouts, the adapter still gets one page with three nulls, so the pager is
            // not empty. The height drops by 160 dp and the page indicator is hidden.
            workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(
                    null, null, null, false));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160,
                    getResources().getDisplayMetrics());
            params.height -= (int)pixels;
            workoutsViewPager.setLayoutParams(params);
            workoutsViewPager.requestLayout();
            mRecentWorkouts.requestLayout();

            getView().findViewById(R.id.recent_workouts_cpi).setVisibility(View.GONE);
        }
        return workoutsAdapter;
    }

    /**
     * Does nothing until onCreateView has bound the image view. The placeholder and error picture
     * come from the athleteType of the stored user in SharedPrefs, not from the viewed profile,
     * and that value must be non-null.
     */
    public void updateProfilePic(String url) {
        if (mProfileImage != null) {
            int defaultProfile = R.drawable.default_pic_runner;

            // Exact, case-sensitive matches choose a picture. Any other value, "Runner" included,
            // keeps the runner default.
            String athleteType = SharedPrefs.getUser().athleteType;
            if(athleteType.equals("Walker")) {
                defaultProfile = R.drawable.default_pic_walker;
            } else if(athleteType.equals("Cyclist")) {
                defaultProfile = R.drawable.default_pic_cyclist;
            } else if(athleteType.equals("Swimmer")) {
                defaultProfile = R.drawable.default_pic_swimmer;
            }

            Glide.with(getContext())
                    .load(App.fullUrl(url, RuncoachAPI.API_BASE_URL))
                    .placeholder(defaultProfile)
                    .error(defaultProfile)
                    .into(mProfileImage);
        }
    }

    /**
     * Pager adapter that serves fragments created in advance. It is static, so it keeps no
     * reference to the enclosing fragment.
     */
    static class ProfilePagerAdapter extends FragmentStatePagerAdapter {

        private ViewPager mViewPager;

        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ProfilePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the fragment made in advance for that position. FragmentStatePagerAdapter may
         * destroy and later restore page state, but the instances always come from this list.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Call only before the adapter is set on a ViewPager, as both builders here do. ViewPager
         * throws IllegalStateException if the count changes without notifyDataSetChanged.
         */
        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }
    }

}
