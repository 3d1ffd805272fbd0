/*
 * Shows the signed-in user's profile screen: name, picture, goal, weekly or monthly distance
 * pages, recent workouts, personal and challenge stats, milestones and follower lists. Views are
 * bound once in onCreateView. On each onResume, getDataForCurrentUser subscribes to repository
 * streams for stats, profile, followers and following, reads recent workouts from the local
 * repository, and starts remote fetches; onPause clears those subscriptions. Results arrive on the
 * main thread and go to onGetFullUserStats, onGetUserProfile, setFollowers and setFollowing, which
 * fill the views. The last profile and follower lists are kept in fields so the toggle buttons can
 * redraw without refetching, and the followers/following choice survives recreation through the
 * saved instance state.
 */
package com.melvato.movecoachlib.ui.profile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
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
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.CompletedWorkout;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.model.MilestoneSchedule;
import com.melvato.movecoachlib.model.PPUserFullProfile;
import com.melvato.movecoachlib.model.PPUserFullStats;
import com.melvato.movecoachlib.repository.CompletedWorkoutRepository;
import com.melvato.movecoachlib.repository.FetchFollowersSummary;
import com.melvato.movecoachlib.repository.FetchUserFullProfile;
import com.melvato.movecoachlib.repository.FetchUserFullStats;
import com.melvato.movecoachlib.repository.FollowersRepository;
import com.melvato.movecoachlib.repository.FollowingRepository;
import com.melvato.movecoachlib.repository.UserFullProfileRepository;
import com.melvato.movecoachlib.repository.UserFullStatsRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.PPSeeAllMilestonesActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.MeasureUtils;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Child fragments for stats pages, workout pages and follower lists are all created through
 * getChildFragmentManager, so they are tied to this fragment's lifecycle.
 */
public class PPProfileFragment extends PPBaseFragment {

    private static final String TAG = "PPProfileFragment";

    /**
     * Bundle key holding true when the Following tab was selected at save time; onCreateView reads
     * it back to restore the tab.
     */
    private static final String KEY_SHOW_FOLLOWING = "KEY_SHOW_FOLLOWING";
    /**
     * Mode flags passed to PPProfileFollowersFragment.newInstance: false for the followers list,
     * true for the following list.
     */
    private static final boolean FOLLOWERS = false;
    private static final boolean FOLLOWING = true;

    /**
     * Remote fetchers; their callbacks in this class ignore the results, and the views are filled
     * only by the repository subscriptions made in getDataForCurrentUser.
     */
    private FetchFollowersSummary fetchFollowersSummary = new FetchFollowersSummary();
    private FollowersRepository followersRepository = new FollowersRepository();
    private FollowingRepository followingRepository = new FollowingRepository();
    private FetchUserFullStats fetchUserFullStats = new FetchUserFullStats();
    private FetchUserFullProfile fetchUserFullProfile = new FetchUserFullProfile();

    private UserFullStatsRepository userFullStatsRepository = new UserFullStatsRepository();
    private UserFullProfileRepository userFullProfileRepository = new UserFullProfileRepository();

    /**
     * Collects the four repository subscriptions made on each resume so onPause can cancel them
     * together.
     */
    private CompositeSubscription dataSubscription = new CompositeSubscription();

    private View mProfileView;
    private ImageView mProfileImage;
    private TextView mName;
    private TextView mAthleteLocation;
    private TextView mAthleteType;
    private View mLatestStats;
    private View mMilestones;
    private View mFollowers;
    private View mRecentWorkouts;
    private View mPersonalStats;
    private View mGoals;
    private LinearLayout mChallengeStatsContainer;

    private TextView mGoalName;
    private TextView mGoalInfo;

    private TextView mYourContributionTitle;
    private TextView mYourContributionValue;

    private TextView mCompanyContributionTitle;
    private TextView mCompanyContributionValue;

    private TextView mChallengeStatsTitle;
    private TextView mPersonalStatsTitle;
    private LinearLayout mPersonalStatsList;
    private ViewPager workoutsViewPager;
    /**
     * Layout height of the workouts pager as first read from the inflated layout; null until the
     * first setRecentWorkouts call. Later calls restore this value before
     * initRecentWorkoutsAdapter subtracts space, so repeated resumes don't shrink the pager again
     * and again.
     */
    private Integer workoutsPagerHeight;

    private TextView mFollowersTitle;
    private Button mFollowersButton;
    private Button mFollowingButton;
    private Button mWeeklyStatsButton;
    private Button mMonthlyStatsButton;

    private TextView mMilestoneSeeAll;

    private ImageView mMilestoneBadgeLeft;
    private ImageView mMilestoneBadgeRight;
    private ImageView mMilestoneBadgeCenter;
    private TextView mMilestoneTextTop;
    private TextView mMilestoneTextBottom;
    private View mMilestoneContainer;
    private ImageView mMilestoneArrow;

    /**
     * Last profile received; it starts as a freshly built object, so the null checks in the
     * weekly/monthly handlers pass even before any data has arrived.
     */
    private PPUserFullProfile userFullProfile = new PPUserFullProfile();
    /**
     * Copies of the last follower and following lists. setFollowUiVisibility reads both, and the
     * tab buttons redraw from them without a new fetch.
     */
    private ArrayList<FollowersSummary.FollowUser> followers = new ArrayList<>();
    private ArrayList<FollowersSummary.FollowUser> following = new ArrayList<>();

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_ppprofile, container, false);
        mProfileView = view.findViewById(R.id.profile);
        mProfileImage = (ImageView) view.findViewById(R.id.profile_pic);
        mName = (TextView) view.findViewById(R.id.name);
        mAthleteType = (TextView) view.findViewById(R.id.athlete_type);
        mAthleteLocation = (TextView) view.findViewById(R.id.athlete_location);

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

        Button profilePicBtn = (Button) view.findViewById(R.id.profile_pic_button);

        // The challenge (company) section is hidden for the runcoach app type; onGetFullUserStats
        // uses the same check to skip filling it.
        if (getString(R.string.app_type).equals("runcoach"))
        {
            mChallengeStatsContainer.setVisibility(View.GONE);
        }

        // Handler when the profile pic edit button is clicked
        profilePicBtn.setOnClickListener(new View.OnClickListener() {
            // The hosting activity must be a PPMainActivity, or this cast throws; the current
            // user's token is handed to the picture prompt.
            @Override
            public void onClick(View v) {
                ((PPMainActivity) getActivity()).promptSetProfilePic(SharedPrefs.getUser().userToken);
            }
        });

        mGoalName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((PPMainActivity) getActivity()).navigateToGoalsView();
            }
        });

        mMilestoneSeeAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PPSeeAllMilestonesActivity.startActivity(getContext(), null);
            }
        });

        mFollowersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection must be set before the call because setFollowers only draws when the
                // followers button is selected; the same state drives the button's look.
                mFollowersButton.setSelected(true);
                mFollowingButton.setSelected(false);
                if (followers != null)
                    setFollowers(followers);
            }
        });

        mFollowingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFollowersButton.setSelected(false);
                mFollowingButton.setSelected(true);
                if (following != null)
                    setFollowing(following);
            }
        });

        // default to show "followers"
        mFollowersButton.setSelected(true);
        mFollowingButton.setSelected(false);

        // Restores the tab chosen before recreation, overriding the followers default set just
        // above; the lists themselves are fetched again in onResume.
        if (savedInstanceState != null) {
            boolean showFollowing = savedInstanceState.getBoolean(KEY_SHOW_FOLLOWING);
            if (showFollowing) {
                mFollowersButton.setSelected(false);
                mFollowingButton.setSelected(true);
            }
        }

        mWeeklyStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWeeklyStatsButton.setSelected(true);
                mMonthlyStatsButton.setSelected(false);
                // Redraws the stats pager from the cached profile instead of refetching; the
                // selected flag decides weekly versus monthly pages.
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

        // default weekly stats
        mWeeklyStatsButton.setSelected(true);
        mMonthlyStatsButton.setSelected(false);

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
        FontManager.setTypeface(mAthleteLocation, FontManager.OPENSANS_REGULAR);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, not only on creation; the subscriptions it adds are removed again
        // in onPause, so each resume starts from an empty container.
        getDataForCurrentUser();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unsubscribes the repository streams so no handler touches views while paused; clear()
        // rather than unsubscribe() leaves the container usable for the next onResume.
        dataSubscription.clear();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // save whether followers or following is selected
        outState.putBoolean(KEY_SHOW_FOLLOWING, mFollowingButton.isSelected());
    }

    /**
     * Subscribes to four repository streams, each read on the io scheduler and delivered on the
     * main thread so the handlers may touch views. Null emissions are ignored and errors are only
     * printed. It then loads local workouts synchronously and starts the three remote fetches.
     */
    private void getDataForCurrentUser() {
        dataSubscription.add(userFullStatsRepository.get().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PPUserFullStats>() {
            @Override
            public void call(PPUserFullStats ppUserFullStats) {
                if (ppUserFullStats != null) {
                    onGetFullUserStats(ppUserFullStats);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        }));

        dataSubscription.add(userFullProfileRepository.get().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<PPUserFullProfile>() {
            @Override
            public void call(PPUserFullProfile ppUserFullProfile) {
                if (ppUserFullProfile != null) {
                    onGetUserProfile(ppUserFullProfile);
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        }));

        dataSubscription.add(followersRepository.rXgetAllFollowers().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<FollowersSummary.FollowUser>>() {
            @Override
            public void call(List<FollowersSummary.FollowUser> followUsers) {
                if (followUsers != null) {
                    // The field is assigned before setFollowers because setFollowUiVisibility
                    // checks the fields, not the argument. For example, with an empty following
                    // list and three new followers, the section becomes visible only once this
                    // field holds the three. A separate copy is passed to the child list.
                    followers = new ArrayList<>(followUsers);
                    setFollowers(new ArrayList<>(followUsers));
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        }));

        dataSubscription.add(followingRepository.rXgetAllFollowing().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<List<FollowersSummary.FollowUser>>() {
            @Override
            public void call(List<FollowersSummary.FollowUser> followUsers) {
                if (followUsers != null) {
                    // Same order as for followers: the cached field first, so the visibility check
                    // inside setFollowing sees the new list.
                    following = new ArrayList<>(followUsers);
                    setFollowing(new ArrayList<>(followUsers));
                }
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                if (throwable != null) {
                    throwable.printStackTrace();
                }
            }
        }));

        // Local workouts are read on the calling main thread; the other three calls only start
        // requests whose outcome is not read here.
        fetchLocalWorkouts();
        fetchUserProfile();
        fetchUserStats();
        fetchFollowers();
    }

    private void fetchFollowers() {
        // Sends true, the current user id and the stored follower-summary timestamp as a string;
        // the emitted summary and any error are dropped in this class.
        fetchFollowersSummary.execute(true, SharedPrefs.getUser().userId, String.valueOf(SharedPrefs.getFollowerSummaryTimestamp()))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<FollowersSummary>() {
            @Override
            public void call(FollowersSummary followersSummary) {
            }
        }, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {

            }
        });
    }

    /**
     * Starts the stats request; success and error callbacks are empty here, so only the repository
     * subscription updates the screen.
     */
    private void fetchUserStats() {
        fetchUserFullStats.execute(new FetchUserFullStats.Callback() {
            @Override
            public void onSuccess(PPUserFullStats stats) {
            }

            @Override
            public void onError(FetchUserFullStats.Error error) {

            }
        });
    }

    /**
     * Starts the profile request; as with stats, the callbacks are empty and the profile
     * subscription drives the views.
     */
    private void fetchUserProfile() {
        fetchUserFullProfile.execute(new FetchUserFullProfile.Callback() {
            @Override
            public void onSuccess(PPUserFullProfile stats) {
            }

            @Override
            public void onError(FetchUserFullProfile.Error error) {

            }
        });
    }

    /*
    * Fetch the latest workouts from the local device.
    */
    private void fetchLocalWorkouts() {
        // Asks the local repository for 12 workouts; 12 would fill 4 pages of 3 in
        // initRecentWorkoutsAdapter.
        ArrayList<CompletedWorkout> workouts = (new CompletedWorkoutRepository()).getLastNCompletedWorkouts(12);
        setRecentWorkouts(workouts);
    }

    private void onGetFullUserStats(PPUserFullStats user) {
        // Personal and milestone sections are filled for every app type; the company section only
        // outside runcoach, matching the container hidden in onCreateView.
        setPersonalStats(user.personStats);
        setMilestoneStats(user.milestoneSchedule);
        if (!getString(R.string.app_type).equals("runcoach")) {
            setChallengeStats(user.companyStats);
        }
    }

    private void onGetUserProfile(PPUserFullProfile user) {
        // Stored first so later weekly/monthly toggles redraw from this profile.
        userFullProfile = user;
        // Capitalizes the first letter of each name part and appends the last name only when it is
        // non-empty: firstName "jane" and lastName "doe" give "Jane Doe"; lastName "" gives
        // "Jane". firstName needs at least one character and lastName must be non-null, or
        // substring/isEmpty throws.
        mName.setText(user.firstName.substring(0, 1).toUpperCase() + user.firstName.substring(1) + (user.lastName.isEmpty() ? "" : " " + user.lastName.substring(0, 1).toUpperCase() + user.lastName.substring(1)));
        mAthleteLocation.setText(user.location);
        mAthleteType.setText(user.athleteType);
        updateProfilePic(user.image);
        mPersonalStatsTitle.setText(getString(R.string.profile_personal_stats, user.firstName));
        // Keeps whichever of weekly or monthly is currently selected rather than resetting to
        // weekly.
        setWeeklyMonthlyStats(user, mWeeklyStatsButton.isSelected());

        if (user.goal != null) {
            mGoalName.setText(user.goal.name);
            // An empty distance picks the goal text that takes only the formatted date; distance
            // must be non-null for equals to be called.
            if (user.goal.distance.equals("")) {
                mGoalInfo.setText(getString(R.string.profile_current_goal_info_no_distance, user.goal.dateFormatted));
            } else {
                mGoalInfo.setText(getString(R.string.profile_current_goal_info, user.goal.distance, user.goal.dateFormatted));
            }
        } else {
            // With no goal the name view becomes a prompt; its click handler from onCreateView
            // opens the goals view.
            mGoalName.setText("Tap here to set a new goal");
            mGoalInfo.setText("");
        }
    }


    private void setMilestoneStats(MilestoneSchedule milestoneSchedule) {
        // When there is no current milestone image, nothing in the milestone section is changed
        // and the views keep their existing state.
        if (milestoneSchedule.getCurrentMilestoneImageURI() != null) {
            // Single-milestone case: only the centre badge is visible, and both side badges, the
            // progress texts and the arrow are hidden.
            if (milestoneSchedule.isCurrentMilestoneOnly()) {
                mMilestoneBadgeRight.setVisibility(View.GONE);
                mMilestoneBadgeLeft.setVisibility(View.GONE);
                mMilestoneTextTop.setVisibility(View.GONE);
                mMilestoneTextBottom.setVisibility(View.GONE);
                mMilestoneArrow.setVisibility(View.GONE);
                mMilestoneBadgeCenter.setVisibility(View.VISIBLE);
                Glide
                        .with(getContext())
                        .load(RuncoachAPI.API_BASE_URL + milestoneSchedule.getCurrentMilestoneImageURI())
                        .into(mMilestoneBadgeCenter);
            } else {
                // Two-badge case: the current badge on the left, the next one on the right, and
                // the remaining distance between them. Both addresses are the API base URL
                // followed by the returned image path.
                Glide
                        .with(getContext())
                        .load(RuncoachAPI.API_BASE_URL + milestoneSchedule.getCurrentMilestoneImageURI())
                        .into(mMilestoneBadgeLeft);
                Glide
                        .with(getContext())
                        .load(RuncoachAPI.API_BASE_URL + milestoneSchedule.getNextMilestoneImageURI())
                        .into(mMilestoneBadgeRight);
                // Splits at the first space only (limit 2): "3.2 miles" gives "3.2" and "miles",
                // and "1.5 km to go" gives "1.5" and "km to go". The string needs at least one
                // space, or index 1 is out of bounds.
                String[] milestoneDistanceSplit = milestoneSchedule.getDistanceToNext().split(" ", 2);
                mMilestoneTextTop.setText(milestoneDistanceSplit[0]);
                mMilestoneTextBottom.setText(milestoneDistanceSplit[1]);
            }
        }
    }

    private void setChallengeStats(PPUserFullStats.CompanyStats companyStats) {
        // The unit word in the title follows the stored user's metric setting; both the personal
        // and total values go through MeasureUtils.formatDistance.
        mChallengeStatsTitle.setText(getString(R.string.profile_challenge_stats, SharedPrefs.getUser().useMetric() ? "Kilometers" : "Miles"));
        mYourContributionValue.setText(MeasureUtils.formatDistance(companyStats.personal));
        mCompanyContributionValue.setText(MeasureUtils.formatDistance(companyStats.total));
    }

    /**
     * Only exactly 1 gets the singular: 1.0 gives "km" or "mile", while 0.5 or 2.0 give "kms" or
     * "miles". Reads the stored user's metric setting, not the profile's.
     */
    private String getFormattedStatUnit(double num) {
        return SharedPrefs.getUser().useMetric() ?
                        num == 1 ? "km" : "kms" :
                        num == 1 ? "mile" : "miles";
    }

    private void setPersonalStats(PPUserFullStats.PersonStats personalStats) {
        // Cleared first because this runs on every stats emission; without it, rows would pile up
        // across resumes.
        mPersonalStatsList.removeAllViews();

        // The total-distance row is added only for the runcoach app; the remaining rows follow in
        // this fixed order, and setPersonalStat skips any that are zero.
        if (App.isRuncoach()) {
            setPersonalStat(getString(R.string.fa_road), personalStats.totalDistance, getFormattedStatUnit(personalStats.totalDistance) + " logged");
        }
        setPersonalStat(getString(R.string.fa_bullseye), personalStats.steppedMiles, getFormattedStatUnit(personalStats.steppedMiles) + " stepped");
        setPersonalStat(getString(R.string.fa_road), personalStats.runMiles, getFormattedStatUnit(personalStats.runMiles) + " ran");
        setPersonalStat(getString(R.string.fa_road), personalStats.walkMiles, getFormattedStatUnit(personalStats.walkMiles) + " walked");
        setPersonalStat(getString(R.string.fa_bicycle), personalStats.bikeMiles, getFormattedStatUnit(personalStats.bikeMiles) + " cycled");
        setPersonalStat(getString(R.string.fa_life_ring), personalStats.swimMiles, getFormattedStatUnit(personalStats.swimMiles) + " swam");
        // Counts without a unit word share the same row builder and the same zero rule as
        // distances.
        setPersonalStat(getString(R.string.fa_tachometer), personalStats.workouts, "workouts logged");
        setPersonalStat(getString(R.string.fa_trophy), personalStats.milestones, "total milestones");
        setPersonalStat(getString(R.string.fa_database), personalStats.points, "points earned");

        // handle no stats condition
        if (mPersonalStatsList.getChildCount() == 0) {
            // Create a new TextView to show that the user has no stats yet
            TextView tv = new TextView(getContext());
            tv.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            ));
            // Converts 16dp to pixels with rounding: at density 2.0, 16 * 2 + 0.5 = 32.5, cast to
            // 32 px, which is added to the top padding.
            final float scale = getContext().getResources().getDisplayMetrics().density;
            int x = (int) (16 * scale + 0.5f);
            tv.setPadding(tv.getPaddingLeft(), tv.getPaddingTop() + x, tv.getPaddingRight(), tv.getPaddingBottom());
            tv.setText("Keep Moving");
            tv.setGravity(Gravity.CENTER);
            // The single-argument setTextSize is in sp units.
            tv.setTextSize(12);
            tv.setTextColor(getContext().getResources().getColor(R.color.runcoach_mid_light_gray));
            FontManager.setTypeface(tv, FontManager.OPENSANS_BOLD);
            mPersonalStatsList.addView(tv, mPersonalStatsList.getChildCount());
        }
    }

    // only set the stat if the value is not zero
    private void setPersonalStat(String icon, double stat, String statText) {
        // An exact comparison with 0.0, so a tiny non-zero value such as 0.01 still gets a row.
        if (stat != 0.0) {
            // Inflated without a parent; the row is then added explicitly at the end of the list.
            View statItem = View.inflate(getContext(), R.layout.row_personal_stats, null);
            Button bullet = (Button) statItem.findViewById(R.id.personal_stats_bullet);
            TextView statValue = (TextView) statItem.findViewById(R.id.personal_stat_value);
            bullet.setText(icon);
            statValue.setText(MeasureUtils.formatDistanceOneDecimal(stat) + " " + statText);
            FontManager.setTypeface(bullet, FontManager.FONTAWESOME);
            FontManager.setTypeface(statValue, FontManager.OPENSANS_BOLD);
            mPersonalStatsList.addView(statItem, mPersonalStatsList.getChildCount());
        }
    }

    private void setRecentWorkouts(ArrayList<CompletedWorkout> recentWorkouts) {
        // Needs getView() to be non-null, so it may only run after onCreateView. It also sets
        // workoutsViewPager, which initRecentWorkoutsAdapter resizes, so it must come before that
        // call.
        workoutsViewPager = (ViewPager) getView().findViewById(R.id.recent_workouts_pager);
        LinearLayout.LayoutParams pagerParams = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
        // Captured once from the layout; every later call resets to it before any shrink. For
        // example, with a 300 px layout height, one workout and density 2.0, each call sets 300
        // and then subtracts 280, leaving 20 instead of going lower on each resume.
        if (workoutsPagerHeight == null) {
            workoutsPagerHeight = pagerParams.height;
        }
        pagerParams.height = workoutsPagerHeight;
        workoutsViewPager.setLayoutParams(pagerParams);
        // Shown again here because an earlier call with no workouts may have hidden the indicator.
        getView().findViewById(R.id.recent_workouts_cpi).setVisibility(View.VISIBLE);
        ProfilePagerAdapter workoutsAdapter = initRecentWorkoutsAdapter(recentWorkouts);
        workoutsViewPager.setAdapter(workoutsAdapter);

        CirclePageIndicator workoutsIndicator = (CirclePageIndicator) getView().findViewById(R.id.recent_workouts_cpi);
        workoutsIndicator.setViewPager(workoutsViewPager, 0);
    }

    private void setWeeklyMonthlyStats(PPUserFullProfile user, boolean setWeekly) {
        // A new adapter is built on each toggle rather than changing the old one's pages, and the
        // indicator is rebound to the pager at page 0.
        ViewPager statsViewPager = (ViewPager) getView().findViewById(R.id.stats_pager);
        ProfilePagerAdapter statsAdapter = initStatsAdapter(user, setWeekly);
        statsViewPager.setAdapter(statsAdapter);
        statsAdapter.notifyDataSetChanged();
        CirclePageIndicator statsIndicator = (CirclePageIndicator) getView().findViewById(R.id.stats_cpi);
        statsIndicator.setViewPager(statsViewPager, 0);
    }

    /**
     * Draws only when the Followers tab is selected; otherwise it just updates the section's
     * visibility, and the cached list waits for the tab click.
     */
    private void setFollowers(ArrayList<FollowersSummary.FollowUser> followers) {
        setFollowUiVisibility();
        if (mFollowersButton.isSelected()) {
            // Plural unless exactly one: 0 gives "0 FOLLOWERS", 1 gives "1 FOLLOWER", 5 gives "5
            // FOLLOWERS".
            mFollowersTitle.setText(followers.size() + " FOLLOWER" + (followers.size() > 1 || followers.size() == 0 ? "S" : ""));
            FragmentManager fragmentManager = getChildFragmentManager();
            // replace swaps out whatever list fragment is in the container, so the followers and
            // following lists never stack.
            fragmentManager.beginTransaction().replace(R.id.followers_container, PPProfileFollowersFragment.newInstance(followers, FOLLOWERS, true, null)).commit();
        }
    }

    private void setFollowing(ArrayList<FollowersSummary.FollowUser> following) {
        setFollowUiVisibility();
        if (mFollowingButton.isSelected()) {
            // The word is the same for any count, so no plural check is needed here.
            mFollowersTitle.setText(following.size() + " FOLLOWING");
            FragmentManager fragmentManager = getChildFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.followers_container, PPProfileFollowersFragment.newInstance(following, FOLLOWING, true, null)).commit();
        }
    }

    /**
     * Hides the whole section only when both cached lists are empty; one non-empty list keeps it
     * visible, even on a tab whose own list is empty.
     */
    private void setFollowUiVisibility() {
        if (followers.size() == 0 && following.size() == 0) {
            mFollowers.setVisibility(View.GONE);
        } else {
            mFollowers.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds three pages in order: main distance, other distance, then workout counts, each
     * comparing the current period with the previous one. isWeekly picks the week or month fields
     * and labels; titles are formatted with the profile's athleteVerb and displayUnits.
     */
    private ProfilePagerAdapter initStatsAdapter(PPUserFullProfile user, boolean isWeekly) {
        String stat1;
        String stat2;
        String statTitle;
        String thisWeek = getString(R.string.profile_this_week);
        String lastWeek = getString(R.string.profile_last_week);
        String thisMonth = getString(R.string.profile_this_month);
        String lastMonth = getString(R.string.profile_last_month);
        user.useMetric();

        // Page fragments go to the child fragment manager so they belong to this fragment.
        ProfilePagerAdapter statsAdapter = new ProfilePagerAdapter(getChildFragmentManager());

        if (isWeekly) {
            // First view pager page
            statTitle = getString(R.string.profile_weekly_stats, user.athleteVerb, user.displayUnits);
            stat1 = MeasureUtils.formatDistance(user.weeklyCurrentMiles);
            stat2 = MeasureUtils.formatDistance(user.weeklyPastMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(statTitle, stat1, thisWeek, stat2, lastWeek));
            // Second pager page
            statTitle = getString(R.string.profile_weekly_other_stats, user.displayUnits);
            stat1 = MeasureUtils.formatDistance(user.weeklyCurrentOtherMiles);
            stat2 = MeasureUtils.formatDistance(user.weeklyPastOtherMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(statTitle, stat1, thisWeek, stat2, lastWeek));
            // Third pager page
            statTitle = getString(R.string.profile_weekly_workouts);
            // Workout counts are passed as they are, not through formatDistance.
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(statTitle, user.weeklyCurrentWorkouts, thisWeek, user.weeklyPastWorkouts, lastWeek));
        } else {
            // First view pager page
            statTitle = getString(R.string.profile_monthly_stats, user.athleteVerb, user.displayUnits);
            stat1 = MeasureUtils.formatDistance(user.monthlyCurrentMiles);
            stat2 = MeasureUtils.formatDistance(user.monthlyPastMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(statTitle, stat1, thisMonth, stat2, lastMonth));
            // Second pager page
            statTitle = getString(R.string.profile_monthly_other_stats, user.displayUnits);
            stat1 = MeasureUtils.formatDistance(user.monthlyCurrentOtherMiles);
            stat2 = MeasureUtils.formatDistance(user.monthlyPastOtherMiles);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(statTitle, stat1, thisMonth, stat2, lastMonth));
            // Third pager page
            statTitle = getString(R.string.profile_monthly_workouts);
            statsAdapter.addFragment(PPProfileStatsFragment.newInstance(statTitle, user.monthlyCurrentWorkouts, thisMonth, user.monthlyPastWorkouts, lastMonth));
        }

        return statsAdapter;
    }

    /**
     * Groups workouts into pages of three, then shrinks the pager height for short lists. It must
     * run after setRecentWorkouts has set workoutsViewPager and restored its base height.
     */
    private ProfilePagerAdapter initRecentWorkoutsAdapter(ArrayList<CompletedWorkout> workouts) {
        ProfilePagerAdapter workoutsAdapter = new ProfilePagerAdapter(getChildFragmentManager());
        ArrayList<CompletedWorkout> addWorkouts = new ArrayList<>();
        int count = 0;

        // Add workouts 3 at a time
        for (CompletedWorkout workout : workouts) {
            addWorkouts.add(workout);
            count++;
            // A full group becomes one page, and the buffer is cleared and reused for the next
            // group: 7 workouts give pages [1,2,3] and [4,5,6] with a leftover count of 1.
            if (count == 3) {
                workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(addWorkouts.get(0),
                        addWorkouts.get(1), addWorkouts.get(2), true));
                addWorkouts.clear();
                count = 0;
            }
        }
        // account for a last page with fewer than 3 workouts
        if (count == 2) {
            // Leftovers become a final page padded with nulls: two leftovers give (a, b, null),
            // and one gives (a, null, null).
            workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(addWorkouts.get(0),
                    addWorkouts.get(1), null, true));
        } else if (count == 1) {
            workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(addWorkouts.get(0),
                    null, null, true));
        }

        // Shrinking depends on the total list size, not on the page count: 2 workouts remove 70dp
        // and 1 removes 140dp, which is 210 px and 420 px at density 3.0. Lists of 3 or more keep
        // the full height.
        if (workouts.size() == 2)
        {
            // resize workout viewpager
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
            params.height -= (int) pixels;
            workoutsViewPager.setLayoutParams(params);
            workoutsViewPager.requestLayout();
            mRecentWorkouts.requestLayout();
        }
        else if (workouts.size() == 1)
        {
            // resize workout viewpager
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, getResources().getDisplayMetrics());
            params.height -= (int) pixels;
            workoutsViewPager.setLayoutParams(params);
            workoutsViewPager.requestLayout();
            mRecentWorkouts.requestLayout();
        }
        else if (workouts.size() == 0)
        {
            // Empty list: one page of all nulls keeps the pager from being empty, the pager
            // shrinks by 160dp, and the indicator is hidden below.
            workoutsAdapter.addFragment(PPProfileRecentWorkoutsFragment.newInstance(null,
                    null, null, true));
            // resize workout viewpager
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) workoutsViewPager.getLayoutParams();
            float pixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
            params.height -= (int) pixels;
            workoutsViewPager.setLayoutParams(params);
            workoutsViewPager.requestLayout();
            mRecentWorkouts.requestLayout();

            // remove circle page indicator
            getView().findViewById(R.id.recent_workouts_cpi).setVisibility(View.GONE);
        }

        return workoutsAdapter;
    }

    /**
     * The null check makes this do nothing before onCreateView has bound the views. The fallback
     * picture comes from the athlete type stored in SharedPrefs: Walker, Cyclist and Swimmer have
     * their own images, and any other value gets the runner image; the stored type must be
     * non-null.
     */
    public void updateProfilePic(String profilePic) {
        if (mProfileImage != null) {
            final int defaultProfile;
            int profileId = R.drawable.default_pic_runner;
            String athleteType = SharedPrefs.getUser().athleteType;

            if (athleteType.equals("Walker"))
            {
                profileId = R.drawable.default_pic_walker;
            }
            else if (athleteType.equals("Cyclist"))
            {
                profileId = R.drawable.default_pic_cyclist;
            }
            else if (athleteType.equals("Swimmer"))
            {
                profileId = R.drawable.default_pic_swimmer;
            }
            defaultProfile = profileId;

            // Memory and disk caches are skipped, so each call loads the image again. The address
            // comes from App.fullUrl with the picture value and the API base URL, and the default
            // image is used as the placeholder and is also passed to onLoadFailed on the returned
            // target.
            Glide
                    .with(getContext())
                    .load(App.fullUrl(profilePic, RuncoachAPI.API_BASE_URL))
                    .placeholder(defaultProfile)
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(mProfileImage)
                    .onLoadFailed(null, getContext().getResources().getDrawable(defaultProfile));
        }
    }

    /**
     * Serves a fixed list of prebuilt fragments: getItem returns the stored instance for a
     * position, and getCount is the list size. Every page must be added with addFragment before
     * the adapter is set on a pager.
     */
    static class ProfilePagerAdapter extends FragmentStatePagerAdapter {
        private ViewPager mViewPager;
        private final List<Fragment> mFragmentList = new ArrayList<>();

        public ProfilePagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment) {
            mFragmentList.add(fragment);
        }

    }

}
