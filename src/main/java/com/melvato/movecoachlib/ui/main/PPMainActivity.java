/*
 * Hosts the app's main screen: a pager with tabs whose pages are rebuilt for one of five sections
 * chosen from a bottom menubar, plus a central Go button whose label and action depend on the
 * section. setActiveSection is the hub: it runs a DataManager sync, which may show one message
 * dialog or send the user to TrialFinishedActivity, then installs a new pager adapter and restyles
 * Go. The menubar handlers, the back button, the app-link handler and the push-notification
 * handler all go through it, usually followed by setCurrentItem and setMenuBarSelection, in that
 * order. Home-section fragments call back setTodayWorkout, setFreeWorkout and
 * setGoButtonStateForTodayPage to supply what onClickGo starts. Between onResume and onPause, two
 * Rx subscriptions keep the notification badge and the offline indicator current.
 */
package com.melvato.movecoachlib.ui.main;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.DataManager;
import com.melvato.movecoachlib.PushNotification;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SetNotificationAlarm;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.billing.SubscriptionVerification;
import com.melvato.movecoachlib.model.MessagesResponse;
import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.model.ScheduledWorkout;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.repository.userAppScreen;
import com.melvato.movecoachlib.ui.PPAddEditWorkoutActivity;
import com.melvato.movecoachlib.ui.PPFreeMoveFragment;
import com.melvato.movecoachlib.ui.PPLogFragment;
import com.melvato.movecoachlib.ui.PPSettingsFragment;
import com.melvato.movecoachlib.ui.PPWebViewActivity;
import com.melvato.movecoachlib.ui.ProfilePicActivity;
import com.melvato.movecoachlib.ui.RunActivity;
import com.melvato.movecoachlib.ui.YoutubeActivity;
import com.melvato.movecoachlib.ui.calendar.PPCalendarFragment;
import com.melvato.movecoachlib.ui.calendar.PPGoalsFragment;
import com.melvato.movecoachlib.ui.dialogs.FitnessLevelDialog;
import com.melvato.movecoachlib.ui.dialogs.GenericMessageDialog;
import com.melvato.movecoachlib.ui.dialogs.GoalDialog;
import com.melvato.movecoachlib.ui.dialogs.MilestoneDialog;
import com.melvato.movecoachlib.ui.dialogs.RecalcMessageDialog;
import com.melvato.movecoachlib.ui.iap.TrialFinishedActivity;
import com.melvato.movecoachlib.ui.leaderboard.PPChallengesRootFragment;
import com.melvato.movecoachlib.ui.notifications.PPNotificationsFragment;
import com.melvato.movecoachlib.ui.notifications.PPRequestsFragment;
import com.melvato.movecoachlib.ui.profile.PPProfileFragment;
import com.melvato.movecoachlib.ui.today.PPTodayFragment;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;
import com.github.pwittchen.reactivenetwork.library.Connectivity;
import com.github.pwittchen.reactivenetwork.library.ReactiveNetwork;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func2;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import su.levenetc.android.badgeview.BadgeView;

public class PPMainActivity extends ProfilePicActivity {

    private static final String TAG = "PPMainActivity";
    /**
     * Bundle key under which onSaveInstanceState stores mActiveSection and onCreate reads it back
     * after the activity is recreated.
     */
    private static final String STATE_ACTIVE_SECTION = "STATE_ACTIVE_SECTION";

    /**
     * Section ids compared against mActiveSection; each one picks the fragments setActiveSection
     * puts in the pager. Home is 0, so it is also what Bundle.getInt returns when the key is
     * missing.
     */
    private static final int SECTION_HOME = 0;
    private static final int SECTION_PROFILE = 1;
    private static final int SECTION_CALENDAR = 2;
    private static final int SECTION_CHALLENGE = 3;
    private static final int SECTION_NOTIFICATIONS = 4;

    /**
     * Workout started by Go on the Today tab (position 1); supplied through setTodayWorkout. While
     * it is null, Go on that tab does nothing unless goButtonState is 2.
     */
    private ScheduledWorkout mTodayWorkout;
    /**
     * Workout started by Go on the free-move tab (position 0); supplied through setFreeWorkout,
     * which also enables Go only when it is non-null.
     */
    private ScheduledWorkout mFreeWorkout;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;
    /**
     * Section currently shown; read by the page listener, the back handling,
     * onSetProfilePicComplete and the delayed refresh runnables.
     */
    private int mActiveSection;
    private ViewGroup mMenuBar;
    private Button mGoButton;
    /**
     * Last state reported by setGoButtonStateForTodayPage: 0 disables Go on the Today tab, any
     * other value enables it, and 2 also makes Go open the add-workout screen instead of starting
     * mTodayWorkout.
     */
    private int goButtonState = 0;
    private BadgeView notificationBadge;
    private View offlineIndicatorWrapper;

    /**
     * Both repositories expose get() observables that onResume combines into the badge count.
     */
    private RequestsRepository requestsRepository = new RequestsRepository();
    private NotificationsRepository notificationsRepository = new NotificationsRepository();
    /**
     * Holds the onResume subscriptions; onPause clears it, and because clear (unlike unsubscribe)
     * leaves the container usable, the next onResume can add new subscriptions to it.
     */
    private CompositeSubscription compositeSubscription = new CompositeSubscription();
    private DataManager dataManager = DataManager.getInstance();

    /**
     * Size of the request list from the latest badge emission. setActiveSection opens the Requests
     * tab when entering Notifications if it is above 0; before any emission it is 0, so
     * Notifications opens on its first tab.
     */
    private int lastRequestCount = 0;

    /**
     * Single instance through which every section and tab change passes a screen key string to
     * execute.
     */
    userAppScreen UserAppScreen = new userAppScreen();

    /**
     * Handles intents delivered to an already running instance. The three checks are independent,
     * so one intent that matches several of them is handled by each in turn.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.getAction() != null && intent.getAction().equalsIgnoreCase("ACTION_GOOGLE_FIT_LOGIN")) {
            // The login action carries a PendingIntent under the "INTENT" extra; its IntentSender
            // is started for a result with request code 0, and a send failure is only printed.
            PendingIntent i = intent.getExtras().getParcelable("INTENT");
            try {
                startIntentSenderForResult(i.getIntentSender(), 0, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        // Any intent with a scheme and a data path is treated as an app link; handleAppLink
        // repeats the same checks before reading them.
        if (intent != null && intent.getScheme() != null && intent.getData().getPath()!= null) {
            handleAppLink(intent);
        }

        // Calling equalsIgnoreCase on the literal makes a null action simply fail the match.
        if (intent != null && "ACTION_PUSH_NOTIFICATION".equalsIgnoreCase(intent.getAction())) {
            handlePushNotification(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Same login check as in onNewIntent, done here for the intent that created the activity,
        // before the layout is set.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("ACTION_GOOGLE_FIT_LOGIN")) {
            PendingIntent i = getIntent().getExtras().getParcelable("INTENT");
            try {
                startIntentSenderForResult(i.getIntentSender(), 0, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        }

        setContentView(R.layout.activity_ppmain);

        Log.d(TAG, "PPMainActivity.onCreate");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsRelative(0,0);

        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mMenuBar = (ViewGroup) findViewById(R.id.menubar);
        mGoButton = (Button) findViewById(R.id.menubar_go);
        // The badge lives inside the menubar layout, so it is looked up from mMenuBar.
        notificationBadge = (BadgeView) mMenuBar.findViewById(R.id.notification_badge);
        offlineIndicatorWrapper = findViewById(R.id.offline_indicator_wrapper);

        // Set fonts
        FontManager.setTypeface(findViewById(R.id.offline_indicator_text), FontManager.FONTAWESOME);
        FontManager.setTypeface(findViewById(R.id.tabs), R.font.main_menu_tab_font);


        // A fresh launch starts on Home; a recreation restores the section saved in
        // onSaveInstanceState.
        int activeSection = SECTION_HOME;
        if (savedInstanceState != null) {
            activeSection = savedInstanceState.getInt(STATE_ACTIVE_SECTION);
        }

        FontManager.setTypeface(mMenuBar, FontManager.FONTAWESOME);

        // Set before the page listener is attached; setActiveSection below assigns it again.
        mActiveSection = activeSection;

        // Reacts to tab swipes and taps within the current section: passes a screen key to
        // UserAppScreen, manages Go in Home and schedules a refresh in Notifications. Positions
        // refer to the fragment order built in setActiveSection.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if(mActiveSection == SECTION_CALENDAR){
                    if(position == 0){
                        UserAppScreen.execute("training", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });
                    }else if(position == 1){
                        UserAppScreen.execute("goals", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });
                    }
                }
                if(mActiveSection == SECTION_PROFILE){
                    if(position == 0){
                        UserAppScreen.execute("profile", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });
                    }else if(position == 1){
                        UserAppScreen.execute("more", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });
                    }
                }

                // In Home, page 0 (free move) enables Go, page 1 (Today) reapplies the last
                // reported state, and page 2 (Log) disables Go, so Go is inert on the Log tab.
                if(mActiveSection == SECTION_HOME) {
                    if(position == 0) {
                        mGoButton.setEnabled(true);
                    } else if(position == 1) {
                        // Needed because leaving the Today tab overwrote the enabled flag;
                        // goButtonState keeps what the Today fragment last reported.
                        setGoButtonStateForTodayPage(goButtonState);
                        UserAppScreen.execute("today", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });
                    } else {
                        mGoButton.setEnabled(false);
                    }
                }

                // Positions 0 and 1 here are the Notifications and Requests tabs added in
                // setActiveSection.
                if(mActiveSection == SECTION_NOTIFICATIONS){

                    if(position == 0){
                        UserAppScreen.execute("notifications", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });

                        // After 5 seconds, refreshes the Notifications fragment; the section is
                        // checked again inside the runnable because the user may have switched
                        // sections during the delay.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
                            public void run() {
                                if (mActiveSection == SECTION_NOTIFICATIONS) {
                                    // instantiateItem on this adapter hands back the fragment
                                    // already placed at position 0 rather than creating a second
                                    // one, and records it in mRegisteredFragments.
                                    PPNotificationsFragment notifFrag = (PPNotificationsFragment)((MainActivityPagerAdapter) mViewPager.getAdapter()).instantiateItem(mViewPager, 0);
                                    notifFrag.refreshData();
                                }
                            }
                        }, 5000);
                    }
                    if(position == 1){
                        UserAppScreen.execute("requests", new userAppScreen.Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onFail() {
                                Log.i(TAG, "bad response");
                            }
                        });

                        // Same delayed refresh as above, for the Requests fragment at position 1.
                        Handler h = new Handler(Looper.getMainLooper());
                        h.postDelayed(new Runnable() {
                            public void run() {
                                if (mActiveSection == SECTION_NOTIFICATIONS) {
                                    PPRequestsFragment followFrag = (PPRequestsFragment) ((MainActivityPagerAdapter) mViewPager.getAdapter()).instantiateItem(mViewPager, 1);
                                    followFrag.refreshData();
                                }
                            }
                        }, 5000);
                    }

                }
            }
        });

        // Arms the daily reminder; from then on TimedNotificationReceiver re-arms it each day.
        new SetNotificationAlarm().execute(this);

        // Zeroed on every creation, before setActiveSection below runs the first syncData.
        SharedPrefs.setMessagesTimestamp(0);

        // Set content based on active section
        setActiveSection(activeSection, null);

        Log.i(TAG, "Checking intent for deeplinks and push notifications");
        // Links and pushes in the launch intent are handled only on a fresh start; after
        // recreation the saved section is kept instead of re-applying the old intent.
        if (getIntent() != null && savedInstanceState == null) {
            if (getIntent().getScheme() != null) {
                Log.i(TAG, "found intent scheme, handling app link");
                handleAppLink(getIntent());
            }
            if ("ACTION_PUSH_NOTIFICATION".equalsIgnoreCase(getIntent().getAction())) {
                Log.i(TAG, "found intent action, handling push notification");
                handlePushNotification(getIntent());
            }
        }
    }

    /**
     * Entry point for fragments that want to play a video; it only forwards the url to
     * YoutubeActivity.
     */
    public void loadYoutubeVideo(String url) {
        YoutubeActivity.startActivity(this, url);
    }


    /**
     * Runs a DataManager sync and reacts to its two callbacks: a messages response shows at most
     * one dialog, and a subscription result can end this activity. It runs on every
     * setActiveSection call, so each section switch triggers a sync.
     */
    private void syncData() {
        dataManager.sync(new DataManager.Callback() {
            @Override
            public void onNewMessage(MessagesResponse messages) {
                // Priority order fitness, goal, milestone, recalc, generic: if both the fitness
                // and goal messages have showMessage set, only the fitness dialog appears for this
                // response.
                if (messages.fitnessMessage.showMessage) {
                    showNewFitnessLevelDialog(messages.fitnessMessage);
                } else if (messages.goalMessage.showMessage) {
                    showNewGoalDialog(messages.goalMessage);
                } else if (messages.milestoneMessage.showMessage) {
                    showNewMilestoneDialog(messages.milestoneMessage);
                } else if (messages.recalcMessage.showMessage) {
                    showRecalc(messages.recalcMessage);
                } else if (messages.genericMessage.showMessage) {
                    showGenericMessage(messages.genericMessage);
                }
            }

            @Override
            public void onSubscriptionVerification(SubscriptionVerification result) {
                // if it is determined that the user should not have access to this app,
                // finish this activity and navigate to the IAP activity
                if (!result.verified && result.successfullyChecked) {
                    // Reset the time check. We don't need this anymore since the user has lost access
                    SharedPrefs.setSubscriptionCheckTimestamp(0);
                    // Reached only when the check succeeded and the user was not verified; a check
                    // that failed to run leaves the user on this screen.
                    TrialFinishedActivity.startActivity(PPMainActivity.this, false);
                    PPMainActivity.this.finish();
                }
                // Stores the current time in whole seconds, for example 12,345,678 ms becomes
                // 12,345.
                if (result.verified) {
                    SharedPrefs.setSubscriptionCheckTimestamp(DateTime.now().getMillis() / 1000);
                }
            }
        });
    }

    /**
     * Builds the dialog for the generic message and shows it at once; the four helpers below
     * follow the same pattern.
     */
    private void showGenericMessage(MessagesResponse.GenericMessage genericMessage) {
        GenericMessageDialog genericMessageDialog = GenericMessageDialog.newInstance(this, genericMessage);
        genericMessageDialog.show();
    }

    private void showNewMilestoneDialog(final MessagesResponse.MilestoneMessage milestoneMessage) {
        MilestoneDialog milestoneDialog = MilestoneDialog.newInstance(this, milestoneMessage);
        milestoneDialog.show();
    }

    private void showNewGoalDialog(final MessagesResponse.GoalMessage goalMessage) {
        // The goal dialog's callback switches to the Calendar section's Goals tab through
        // navigateToGoalsView.
        GoalDialog goalDialog = GoalDialog.newInstance(this, goalMessage, new GoalDialog.Callback() {
            @Override
            public void onSetNewGoalPressed() {
                navigateToGoalsView();
            }
        });
        goalDialog.show();
    }

    private void showNewFitnessLevelDialog(MessagesResponse.FitnessMessage fitnessMessage) {
        FitnessLevelDialog fitnessLevelDialog = FitnessLevelDialog.newInstance(this, fitnessMessage);
        fitnessLevelDialog.show();
    }

    private void showRecalc(MessagesResponse.RecalcMessage recalcMessage) {
        RecalcMessageDialog recalcMessageDialog = RecalcMessageDialog.newInstance(this, recalcMessage);
        recalcMessageDialog.show();
    }

    /**
     * Only the section is saved; the selected tab is not, so after recreation setActiveSection
     * picks that section's default tab.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt(STATE_ACTIVE_SECTION, mActiveSection);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Stored workouts are uploaded on every resume, before the badge and connectivity streams
        // start.
        App.uploadStoredWorkouts(this);

        // combineLatest emits only after both repositories have emitted at least once, then again
        // whenever either emits, with the badge total.
        compositeSubscription.add(
                Observable.combineLatest(requestsRepository.get(), notificationsRepository.get(), new Func2<List<Request>, NotificationData, Integer>() {
                    @Override
                    public Integer call(List<Request> requests, NotificationData notificationData) {
                        int requestCount = 0;
                        int notificationCount = 0;
                        if (requests != null) {
                            requestCount = requests.size();
                            // Updated as a side effect so setActiveSection can choose the Requests
                            // tab; a null list leaves the previous value.
                            lastRequestCount = requestCount;
                        }
                        if (notificationData != null) {
                            // Counts only notifications that are unviewed, not deleted and of an
                            // allowed type. Example: 3 requests and 5 notifications of which 2
                            // pass all three tests gives a badge of 5.
                            for (Notification n : notificationData.notificationList) {
                                if (!n.viewed && !n.isDeleted && Notification.isAllowedType(n)) {
                                    notificationCount++;
                                }
                            }
                        }
                        return requestCount + notificationCount;
                    }
                })
                        .subscribe(new Action1<Integer>() {
                            @Override
                            public void call(Integer integer) {
                                updateRequestCount(integer);
                            }
                        }, new Action1<Throwable>() {
                            @Override
                            public void call(Throwable throwable) {
                                // An error is only printed; it also ends the combined stream, so
                                // the badge stops updating until the next onResume subscribes
                                // again.
                                if (throwable != null) {
                                    throwable.printStackTrace();
                                }
                            }
                        })
        );
        // Connectivity is observed on the io scheduler and delivered on the main thread, because
        // each emission shows or hides the offline indicator view.
        compositeSubscription.add(
            ReactiveNetwork.observeNetworkConnectivity(this)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Action1<Connectivity>() {
                            @Override
                            public void call(Connectivity connectivity) {
                                Log.i(TAG, "Onnext");
                                if(connectivity.isAvailable()){
                                    hideNoConnectivityIndicator();
                                    Log.i(TAG, "yes internet");
                                }else{
                                    showNoConnectivityIndicator();
                                    Log.i(TAG, "no internet");
                                }
                            }

                        })
        );
    }

    private void showNoConnectivityIndicator(){
        offlineIndicatorWrapper.setVisibility(View.VISIBLE);
    }

    private void hideNoConnectivityIndicator(){
        offlineIndicatorWrapper.setVisibility(View.GONE);
    }

    /**
     * Maps the total to the badge: 0 hides it, 1 to 99 shows the number, and 100 or more shows the
     * text "99+". Example: 150 goes through the outer branch and the count > 99 test, so it
     * displays "99+".
     */
    private void updateRequestCount(int count) {
        if (count == 0 || count >= 100) {
            if (count > 99) {
                notificationBadge.setVisibility(View.VISIBLE);
                notificationBadge.setValue("99+");
            } else {
                notificationBadge.setVisibility(View.GONE);
            }
        } else {
            notificationBadge.setVisibility(View.VISIBLE);
            notificationBadge.setValue(count);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops both streams, so the badge and the offline indicator are not updated while the
        // activity is paused.
        compositeSubscription.clear();
    }

    /**
     * Returns true without inflating anything, so no options menu items appear.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Called when a new profile picture upload finishes; an empty url is ignored, otherwise the
     * cached user is updated so later reads of SharedPrefs.getUser see the new image.
     */
    @Override
    protected void onSetProfilePicComplete(String url) {
        Log.d(TAG, "onSetProfilePicComplete("+url+")");
        if (url.length() > 0) {
            UserProfile user = SharedPrefs.getUser();
            user.image = url;
            SharedPrefs.setUser(user);

            // If we are viewing the Profile page, update the image now
            if (mActiveSection == SECTION_PROFILE) {
                // getRegisteredFragment returns the fragment only if the pager has instantiated
                // position 0, which is the Profile tab in this section.
                PPProfileFragment frag = (PPProfileFragment) ((MainActivityPagerAdapter) mViewPager.getAdapter()).getRegisteredFragment(0);
                frag.updateProfilePic(url);
            }
        }
    }

    // Override the action for hardware Back button
    @Override
    public void onBackPressed() {

        // Not on the Home Section --> Navigate to "Close" button behavior
        if (mActiveSection != SECTION_HOME) {

            // Challenge section -> navigate to the previous screen (if there is one)
            if (mActiveSection == SECTION_CHALLENGE) {
                // The Challenges section keeps its own screens in the root fragment's child
                // fragment manager; Back pops one of those first and only returns Home when that
                // stack is empty.
                PPChallengesRootFragment f = ((PPChallengesRootFragment)((MainActivityPagerAdapter) mViewPager.getAdapter()).instantiateItem(null, 0));
                if (f != null && f.getChildFragmentManager().getBackStackEntryCount() > 0) {
                    f.getChildFragmentManager().popBackStack();
                } else {
                    onClickGo(null);
                }
            } else {
                // All other sections --> Navigate to previous webview
                // or to the "Close" button behavior
                WebView webview = (WebView) findViewById(R.id.webview);
                // Any other section: if a WebView with the id webview is in the view hierarchy and
                // has history, Back steps through that history before returning Home.
                if (webview != null && webview.canGoBack()) {
                    webview.goBack();
                } else {
                    onClickGo(null);
                }
            }

        } else {
            // If we are already on the Home Section, close this activity
            finish();
        }
    }

    /**
     * Two roles. Outside Home the button shows a home icon and returns to Home with no menubar
     * button selected; in Home it starts the workout for the selected tab. Nothing happens on the
     * Log tab, where the page listener disables the button anyway.
     */
    public void onClickGo(View v) {

        // User taps the button with a "home" icon -- navigate back to the Home screen
        if (mActiveSection != SECTION_HOME) {
            setMenuBarSelection(null);
            setActiveSection(SECTION_HOME, null);

        } else {
            // User taps "Go" button on the Home screen
            if (mTabLayout.getSelectedTabPosition() == 0) {
                // Without a free workout supplied yet, the tap is ignored.
                Log.d(TAG, "Start free move");
                if(mFreeWorkout != null){
                    RunActivity.startActivity(this, mFreeWorkout);
                    // Moves the pager to the Today tab after launching, so returning from the run
                    // shows Today.
                    mViewPager.setCurrentItem(1);
                }
            } else if (mTabLayout.getSelectedTabPosition() == 1) {
                Log.d(TAG, "Start today's workout");
                // State 2 opens the add-workout screen for today with "default" instead of
                // starting a scheduled workout.
                if(goButtonState == 2){
                    PPAddEditWorkoutActivity.startActivityForAdd(this, App.today(), "default");
                }else if(mTodayWorkout != null){
                    RunActivity.startActivity(this, mTodayWorkout);

                }
            }
        }

    }

    /**
     * The four menubar handlers share one pattern: tapping the active section's button does
     * nothing, which avoids rebuilding the pager and re-running the sync; otherwise the tapped
     * button is highlighted and the section switched.
     */
    public void onClickMenuBarProfile(View v) {
        // no-op if this section is active
        if (mActiveSection == SECTION_PROFILE) return;

        setMenuBarSelection(v);
        setActiveSection(SECTION_PROFILE, null);
    }

    public void onClickMenuBarTrainingCalendar(View v) {
        // no-op if this section is active
        if (mActiveSection == SECTION_CALENDAR) return;

        setMenuBarSelection(v);
        setActiveSection(SECTION_CALENDAR, null);
    }

    public void onClickMenuBarChallenge(View v) {
        // no-op if this section is active
        if (mActiveSection == SECTION_CHALLENGE) return;

        setMenuBarSelection(v);
        setActiveSection(SECTION_CHALLENGE, null);
    }

    public void onClickMenuBarNotifications(View v) {
        // no-op if this section is active
        if (mActiveSection == SECTION_NOTIFICATIONS) return;

        setMenuBarSelection(v);
        setActiveSection(SECTION_NOTIFICATIONS, null);
    }

    /**
     * Highlights only the given view among the menubar's direct children; null clears them all.
     */
    private void setMenuBarSelection(View v) {
        // Select only the given menubar button
        for (int i = 0; i < mMenuBar.getChildCount(); i++) {
            View child = mMenuBar.getChildAt(i);
            child.setSelected(child == v);
        }

        // The notifications button sits inside notification_tab_frame rather than directly in the
        // menubar, so the loop above cannot reach it and it is selected or cleared here, by id.
        if(v != null && v.getId() == R.id.tab_notifications){
            mMenuBar.findViewById(R.id.notification_tab_frame).findViewById(R.id.tab_notifications).setSelected(true);
        }else{
            mMenuBar.findViewById(R.id.notification_tab_frame).findViewById(R.id.tab_notifications).setSelected(false);

        }
    }

    /**
     * Calendar's Goals tab is position 1; setCurrentItem must follow setActiveSection because that
     * call installs a new adapter.
     */
    public void navigateToGoalsView() {
        setActiveSection(SECTION_CALENDAR, null);
        mViewPager.setCurrentItem(1);
        setMenuBarSelection(findViewById(R.id.menubar_training_calendar));
    }

    /**
     * Switches to Profile on its default first tab and highlights the profile button.
     */
    public void navigateToProfileScreen(String userId) {
        setActiveSection(SECTION_PROFILE, null);
        setMenuBarSelection(findViewById(R.id.menubar_profile));
    }

    /**
     * Opens Profile on the Settings tab, then starts a separate web view activity for the
     * sync-device page on top of it, so leaving that activity returns to Settings.
     */
    public void navigateToSettingsSyncDevice() {
        // Set the active section to Profile
        setActiveSection(SECTION_PROFILE, null);
        // Set the current tab to Settings
        mViewPager.setCurrentItem(1);
        // Set the active button in the menubar
        setMenuBarSelection(findViewById(R.id.menubar_profile));

        // Load the "settings/sync-device" page in a webview
        String url = String.format(RuncoachAPI.SYNC_DEVICE_URL, SharedPrefs.getUser().userId);
        // The url comes from formatting SYNC_DEVICE_URL with the current user id.
        String title = getString(R.string.settings_sync_device);
        PPWebViewActivity.startActivity(this, url, title,false,false);
    }

    /**
     * Central section switch: syncs data, records the section, fills a new adapter with that
     * section's fragments, attaches it, styles Go and picks the starting tab. path is used only by
     * the Profile section, which passes it to the Settings fragment; other sections ignore it.
     */
    private void setActiveSection(int activeSection, @Nullable String path) {

        // Whenever we set the active section, sync data
        syncData();

        mActiveSection = activeSection;

        // A new adapter with new fragment instances is built on every call, so a section is
        // rebuilt each time it is entered.
        MainActivityPagerAdapter adapter = new MainActivityPagerAdapter(getSupportFragmentManager());

        // SETUP TABS

        // Home
        if (mActiveSection == SECTION_HOME) {

            UserProfile userProfile = SharedPrefs.getUser();
            String freeMoveTabTitle = "FREE MOVE";

            // The free-move tab title follows athleteType; for example "Runner" gives "FREE RUN",
            // and any other value keeps "FREE MOVE".
            switch (userProfile.athleteType) {
                case "Walker": freeMoveTabTitle = "FREE WALK"; break;
                case "Runner": freeMoveTabTitle = "FREE RUN"; break;
                case "Cyclist": freeMoveTabTitle = "FREE BIKE"; break;
            }

            // Home order fixes positions 0 free move, 1 Today, 2 Log, which the page listener,
            // onClickGo and handleAppLink rely on.
            adapter.addFragment(new PPFreeMoveFragment(), freeMoveTabTitle);
            adapter.addFragment(new PPTodayFragment(), getString(R.string.tab_today));
            adapter.addFragment(PPLogFragment.newInstance(App.today()), getString(R.string.tab_log));


        } else if (mActiveSection == SECTION_PROFILE) {
            // Profile positions are 0 Profile and 1 Settings; the Settings fragment receives the
            // app-link path.
            adapter.addFragment(new PPProfileFragment(), getString(R.string.tab_profile));
            adapter.addFragment(PPSettingsFragment.newInstance(path), getString(R.string.tab_settings));
            UserAppScreen.execute("profile", new userAppScreen.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail() {
                }
            });

        } else if (mActiveSection == SECTION_CALENDAR) {
            // Calendar positions are 0 Training and 1 Goals.
            adapter.addFragment(new PPCalendarFragment(), getString(R.string.tab_training));
            adapter.addFragment(new PPGoalsFragment(), getString(R.string.tab_goals));
            UserAppScreen.execute("training", new userAppScreen.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail() {
                }
            });

        } else if (mActiveSection == SECTION_CHALLENGE) {
            UserAppScreen.execute("leaderboard", new userAppScreen.Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onFail() {
                }
            });
            // Challenges has a single tab, so the tab indicator is made transparent below.
            adapter.addFragment(new PPChallengesRootFragment(), getString(R.string.tab_challenges));

        } else if (mActiveSection == SECTION_NOTIFICATIONS) {
            // Notifications positions are 0 Notifications and 1 Requests.
            adapter.addFragment(new PPNotificationsFragment(), getString(R.string.tab_notifications));
            adapter.addFragment(new PPRequestsFragment(), getString(R.string.tab_requests));
        }

        mViewPager.setAdapter(adapter);
        // Rebuilds the tabs from the adapter's page titles.
        mTabLayout.setupWithViewPager(mViewPager);

        // If we are on the home page, set the current tab to the middle page
        // Otherwise show the "home" icon on the "Go" button
        if (mActiveSection == SECTION_HOME) {
            // Home opens on Today (position 1) and shows the go label; enablement is left to the
            // Today fragment's callbacks.
            mViewPager.setCurrentItem(1);
            mGoButton.setText(getString(R.string.go));
            mGoButton.setTextSize(25);
            FontManager.setTypeface(mGoButton, R.font.go_button_font);
        } else {
            // Other sections show the home glyph and always enable Go, because there it only
            // navigates back to Home.
            mGoButton.setText(getString(R.string.fa_home));
            mGoButton.setTextSize(35);
            FontManager.setTypeface(mGoButton, FontManager.FONTAWESOME);
            mGoButton.setEnabled(true);
        }

        if (mActiveSection == SECTION_NOTIFICATIONS) {
            // Opens the Requests tab when the latest count had pending requests.
            if (lastRequestCount > 0) {
                mViewPager.setCurrentItem(1);
            }
        }

        // If there is only one tab in the section, hide the indicator
        if (adapter.getCount() == 1) {
            // A single tab gets a transparent indicator; sections with several tabs use the accent
            // colour.
            mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.transparent));
        } else {
            mTabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.colorAccent));
        }

        // Tabs are recreated by setupWithViewPager, so their font has to be set again.
        FontManager.setTypeface(findViewById(R.id.tabs), R.font.main_menu_tab_font);
    }

    /**
     * Renames the first tab of the current section; the guard skips the call while no tabs exist.
     */
    public void setTabTitle(String title) {
        if (mTabLayout != null && mTabLayout.getTabCount() > 0) {
            mTabLayout.getTabAt(0).setText(title);
            FontManager.setTypeface(findViewById(R.id.tabs), R.font.main_menu_tab_font);
        }
    }

    /**
     * Always stores the state so the page listener can reapply it later, but touches the button
     * only while the Today tab is selected.
     */
    public void setGoButtonStateForTodayPage(int state) {
        goButtonState = state;
        // Only update if the current page is visible
        if (mTabLayout.getSelectedTabPosition() == 1) {
            if (state == 0) {
                mGoButton.setEnabled(false);
            } else {
                mGoButton.setEnabled(true);
            }
        }
    }

    /**
     * Only stores the workout; whether Go is enabled on the Today tab is driven by
     * setGoButtonStateForTodayPage.
     */
    public void setTodayWorkout(ScheduledWorkout workout) {
        mTodayWorkout = workout;
    }

    /**
     * Renames tab 0, which in Home is the free-move tab; does nothing when there is no tab at that
     * position.
     */
    public void setTabTitleForFreeMove(String title) {
        TabLayout.Tab tab = mTabLayout.getTabAt(0);
        if (tab != null) {
            tab.setText(title);
            FontManager.setTypeface(findViewById(R.id.tabs), R.font.main_menu_tab_font);
        }
    }

    /**
     * Go is updated only when the free-move tab is selected; on other tabs the workout is just
     * stored for onClickGo.
     */
    public void setFreeWorkout(ScheduledWorkout workout) {
        Log.d(TAG, "free workout set");
        mFreeWorkout = workout;
        if (mTabLayout.getSelectedTabPosition() == 0) {
            mGoButton.setEnabled(workout != null);
        }
    }

    /**
     * Pager adapter for one section. Fragments and titles are kept in two parallel lists filled by
     * addFragment before the adapter is attached, since getCount reads the list size;
     * mRegisteredFragments tracks the fragments currently live in the pager by position.
     */
    class MainActivityPagerAdapter extends FragmentStatePagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();
        /**
         * Entries are added in instantiateItem and removed in destroyItem, so it holds only pages
         * the pager currently keeps.
         */
        private SparseArray<Fragment> mRegisteredFragments = new SparseArray<>();

        public MainActivityPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the instance built in setActiveSection; the base adapter asks for it only when
         * no fragment exists yet for that position.
         */
        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The base class returns the existing fragment for the position or adds a new one;
            // either way it is recorded for getRegisteredFragment.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            mRegisteredFragments.put(position, fragment);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The entry is dropped before the base class removes the fragment, so lookups never
            // return a destroyed page.
            mRegisteredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        /**
         * Returns null when the position has not been instantiated or was destroyed.
         */
        public Fragment getRegisteredFragment(int position) {
            return mRegisteredFragments.get(position);
        }
    }

    /**
     * Plain launch with no action or data, so neither the app-link nor the push handling runs.
     */
    public static void startActivity(Activity activity) {
        Intent intent = new Intent(activity, PPMainActivity.class);
        activity.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance in the task.
     */
    public static void startActivityAndClearTop(Context context) {
        Intent i = new Intent(context, PPMainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    /**
     * Builds a data Uri whose scheme is the fitbit_scheme string, so handleAppLink matches the
     * scheme first and opens the sync-device settings.
     */
    public static void startActivityFromFitbitAuth(Context context) {
        Intent intent = new Intent(context, PPMainActivity.class);
        intent.setData(Uri.parse(context.getString(R.string.fitbit_scheme) + "://launch"));
        context.startActivity(intent);
    }

    /**
     * Only the data Uri is copied from the incoming intent; its action and extras are not carried
     * over.
     */
    public static void startActivityFromAppLink(Context context, Intent i) {
        Intent intent = new Intent(context, PPMainActivity.class);
        intent.setData(i.getData());
        context.startActivity(intent);
    }

    /**
     * Switches to Challenges, then after one second asks the root fragment's tagged child to open
     * the challenge with this id. The delay gives the new pager time to attach its fragment; any
     * exception is swallowed, so if it is still not ready nothing is shown.
     */
    public void navigateToSpecificChallenge(final String challengeId) {
        navigateToChallenges();
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new Runnable() {
            public void run() {
                try{
                    ((PPChallengesRootFragment)((MainActivityPagerAdapter)mViewPager.getAdapter()).instantiateItem(null, 0)).getFragmentByTag().checkForLinkToChallenge(challengeId);
                }catch (Exception e){

                }

            }
        }, 1000);
    }

    public void navigateToChallenges() {
        setActiveSection(SECTION_CHALLENGE, null);
        setMenuBarSelection(findViewById(R.id.menubar_challenge));
    }

    /**
     * Maps an app link to a section, tab and menubar button. A scheme equal to fitbit_scheme wins
     * regardless of the path; otherwise the path is compared case-insensitively with string
     * resources, and an unmatched path changes nothing. Each branch calls setActiveSection before
     * setCurrentItem, because the former replaces the adapter.
     */
    private void handleAppLink(Intent intent) {
        if(intent != null && intent.getScheme() != null && intent.getData().getPath() != null) {
            String scheme = intent.getScheme();
            String path = intent.getData().getPath();
            // app link handling
            Log.i(TAG, "path is: "+path.toString());
            if (scheme.equalsIgnoreCase(getString(R.string.fitbit_scheme))) {
                // The auth callback/flow for FitBit creates a specific scheme.
                navigateToSettingsSyncDevice();
            } else if (path.equalsIgnoreCase(getString(R.string.path_account_settings))) {
                // The account-settings, settings, blog, sync-service and schedule-history paths
                // all open Profile on the Settings tab and hand the path to the Settings fragment.
                setActiveSection(SECTION_PROFILE, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_profile));
            } else if (path.equalsIgnoreCase(getString(R.string.path_settings))) {
                setActiveSection(SECTION_PROFILE, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_profile));
            } else if (path.equalsIgnoreCase(getString(R.string.path_blog))) {
                setActiveSection(SECTION_PROFILE, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_profile));
            } else if (path.equalsIgnoreCase(getString(R.string.path_calendar))) {
                // The calendar path leaves the Training tab (position 0) that setActiveSection
                // selects by default.
                setActiveSection(SECTION_CALENDAR, path);
                setMenuBarSelection(findViewById(R.id.menubar_training_calendar));
            } else if (path.equalsIgnoreCase(getString(R.string.path_goal_edit))) {
                setActiveSection(SECTION_CALENDAR, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_training_calendar));
            } else if (path.equalsIgnoreCase(getString(R.string.path_goals))) {
                setActiveSection(SECTION_CALENDAR, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_training_calendar));
            } else if (path.equalsIgnoreCase(getString(R.string.path_leaderboard))) {
                setActiveSection(SECTION_CHALLENGE, path);
                setMenuBarSelection(findViewById(R.id.menubar_challenge));
            } else if (path.equalsIgnoreCase(getString(R.string.path_notification))) {
                // Uses the tab_notifications id, which setMenuBarSelection handles separately
                // because that button is nested in a frame.
                setActiveSection(SECTION_NOTIFICATIONS, path);
                setMenuBarSelection(findViewById(R.id.tab_notifications));
            } else if (path.equalsIgnoreCase(getString(R.string.path_profile))) {
                setActiveSection(SECTION_PROFILE, path);
                setMenuBarSelection(findViewById(R.id.menubar_profile));
            } else if (path.equalsIgnoreCase(getString(R.string.path_request))) {
                setActiveSection(SECTION_NOTIFICATIONS, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.tab_notifications));
            } else if (path.equalsIgnoreCase(getString(R.string.path_sync_service))) {
                setActiveSection(SECTION_PROFILE, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_profile));
            } else if (path.equalsIgnoreCase(getString(R.string.path_schedule_history))) {
                setActiveSection(SECTION_PROFILE, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_profile));
            } else if (path.equalsIgnoreCase(getString(R.string.path_log_workout))) {
                // The log-workout path opens Home on the Log tab (position 2), overriding the
                // Today tab setActiveSection selected.
                setActiveSection(SECTION_HOME, path);
                mViewPager.setCurrentItem(2);
                setMenuBarSelection(findViewById(R.id.menubar_go));
            } else if (path.equalsIgnoreCase(getString(R.string.path_close))) {
                // nothing to do for the close path
            } else if (path.equalsIgnoreCase(getString(R.string.path_today))) {
                // The today path keeps Home on position 1, matching what setActiveSection already
                // chose.
                setActiveSection(SECTION_HOME, path);
                mViewPager.setCurrentItem(1);
                setMenuBarSelection(findViewById(R.id.menubar_go));
            }
        }
    }

    /**
     * Routes a tapped push notification using the int extra "ID"; intents without extras are
     * ignored.
     */
    private void handlePushNotification(Intent intent) {
        if (intent.getExtras() != null) {
            // getInt returns 0 when the key is missing, so both 0 and -1 are treated as no
            // notification.
            int notificationId = intent.getExtras().getInt("ID");
            if (notificationId != -1 && notificationId != 0) {
                // An id that getFromId cannot map to a type yields null and is ignored.
                PushNotification.Type type = PushNotification.Type.getFromId(notificationId);
                if (type != null) {
                    switch (type) {
                        // Daily reminder, hi5 and pending-notification pushes open the
                        // Notifications tab (position 0); a follow request opens Requests
                        // (position 1).
                        case DAILY_REMINDER:
                            setActiveSection(SECTION_NOTIFICATIONS, null);
                            mViewPager.setCurrentItem(0);
                            setMenuBarSelection(findViewById(R.id.tab_notifications));
                            break;
                        case FOLLOW_REQUEST:
                            setActiveSection(SECTION_NOTIFICATIONS, null);
                            mViewPager.setCurrentItem(1);
                            setMenuBarSelection(findViewById(R.id.tab_notifications));
                            break;
                        // An inactivity push opens the Calendar section on its Training tab; the
                        // menubar highlight is not changed here.
                        case INACTIVITY:
                            setActiveSection(SECTION_CALENDAR, null);
                            break;
                        case HI5:
                            setActiveSection(SECTION_NOTIFICATIONS, null);
                            mViewPager.setCurrentItem(0);
                            setMenuBarSelection(findViewById(R.id.tab_notifications));
                            break;
                        case PENDING_NOTIFICATIONS:
                            setActiveSection(SECTION_NOTIFICATIONS, null);
                            mViewPager.setCurrentItem(0);
                            setMenuBarSelection(findViewById(R.id.tab_notifications));
                            break;
                        case JOIN_CHALLENGE:
                            // Challenge pushes need a record id from the intent; without one
                            // nothing happens, otherwise the challenge opens after
                            // navigateToSpecificChallenge's delay.
                            if (PushNotification.getRecordIdFromIntent(intent) != null) {
                                navigateToSpecificChallenge(PushNotification.getRecordIdFromIntent(intent));
                            }
                            break;
                        case CHALLENGE_COMPLETED:
                            if (PushNotification.getRecordIdFromIntent(intent) != null) {
                                navigateToSpecificChallenge(PushNotification.getRecordIdFromIntent(intent));
                            }
                            break;
                    }
                }
            }
        }
    }
}
