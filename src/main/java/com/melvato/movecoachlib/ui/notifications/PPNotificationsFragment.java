/*
 * Shows notifications in a vertical RecyclerView and keeps them current while the fragment is
 * resumed. On resume it starts a server fetch with the stored summary timestamp, ignoring that
 * call's result. It also subscribes to the notifications repository. Each emission is filtered to
 * allowed types, tagged with unread and follow state, then copied into the list the adapter reads.
 * The subscription is cleared on pause, so updates reach the screen only between onResume and
 * onPause.
 */
package com.melvato.movecoachlib.ui.notifications;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.FollowersSummary;
import com.melvato.movecoachlib.model.HighFiveData;
import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.repository.FollowingRepository;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.ui.PPBaseFragment;
import com.melvato.movecoachlib.ui.highFives.NotificationsRecyclerAdapter;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;
import rx.functions.Actions;
import rx.functions.Func1;
import rx.subscriptions.CompositeSubscription;

public class PPNotificationsFragment extends PPBaseFragment {

    private static final String TAG = "PPNotificationsFragment";

    private RecyclerView recyclerView;
    private View emptyView;
    private NotificationsRecyclerAdapter notificationsRecyclerAdapter;

    /**
     * Cleared on pause, so each resume starts one fresh repository subscription.
     */
    private CompositeSubscription notificationSubscription = new CompositeSubscription();

    private FetchNotifications fetchNotifications = new FetchNotifications();
    private NotificationsRepository notificationsRepository = new NotificationsRepository();
    private FollowingRepository followingRepository = new FollowingRepository();

    /**
     * Handed to the adapter once and only changed in place, never reassigned, so the adapter keeps
     * reading the same list.
     */
    private List<Notification> notifications = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        emptyView = view.findViewById(R.id.empty_view);
        recyclerView = (RecyclerView) view.findViewById(R.id.notifications_recycler);

        // The callback casts the context to PPMainActivity, so this fragment must be hosted there.
        // An ended challenge opens the challenge list, and a running one opens that challenge.
        notificationsRecyclerAdapter = new NotificationsRecyclerAdapter(notifications, getContext(), new NotificationsRecyclerAdapter.Callback() {
            @Override
            public void onChallengeClicked(String challengeId, boolean hasEnded) {
                //Need to redirect to challenges page here.
                if (hasEnded) {
                    ((PPMainActivity)getContext()).navigateToChallenges();
                } else {
                    ((PPMainActivity)getContext()).navigateToSpecificChallenge(challengeId);
                }
            }
        });
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(notificationsRecyclerAdapter);

        return view;
    }

    /**
     * Only starts the fetch. What it loads reaches the screen through the repository stream
     * subscribed in onResume. Errors are printed and otherwise ignored.
     */
    public void refreshData() {
        fetchNotifications.execute(SharedPrefs.getNotificationsSummaryTimestamp())
                .subscribe(Actions.empty(), new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData(); // refresh data from server


        notificationSubscription.add(
                notificationsRepository.get()
                        .map(new Func1<NotificationData, List<Notification>>() {
                            // A null NotificationData maps to a null list, which
                            // handleNotificationData shows as empty. Otherwise only entries
                            // passing isAllowedType are kept, in their original order.
                            @Override
                            public List<Notification> call(NotificationData data) {
                                // Filter for display in this fragment
                                ArrayList<Notification> notificationsToDisplay = null;
                                if(data != null) {
                                    notificationsToDisplay = new ArrayList<>();

                                    for(Notification n : data.notificationList) {
                                        if (Notification.isAllowedType(n)) {
                                            notificationsToDisplay.add(n);
                                        }
                                    }
                                }

                                return notificationsToDisplay;
                            }
                        })
                        .doOnEach(new Action1<rx.Notification<? super List<Notification>>>() {
                            // Runs for every stream event, so completion and error events and null
                            // lists are skipped. Each unviewed notification id is parsed as an int
                            // and marked as new on the adapter. A non-numeric id throws, which
                            // routes to the error handler and shows the empty view.
                            @Override
                            public void call(rx.Notification<? super List<Notification>> listNotification) {
                                // set follow state
                                if(listNotification != null && listNotification.hasValue() && listNotification.getValue() != null) {
                                    List<Notification> notifications = (List<Notification>) listNotification.getValue();
                                    for(Notification n : notifications){
                                        if(!n.viewed){
                                            notificationsRecyclerAdapter.addIdToNewNotificationList(Integer.parseInt(n.id));
                                        }
                                        // Every high five not marked "notAllowed" (any case) gets
                                        // its follow field overwritten: the state held in the
                                        // following repository, or "notfollowing" when that
                                        // athlete is unknown there. The objects are changed in
                                        // place before they reach the screen.
                                        for(HighFiveData.HighFive highFive : n.highFiveData.highFives) {
                                            if(!highFive.follow.equalsIgnoreCase("notAllowed")) {
                                                FollowersSummary.FollowUser f = followingRepository.getFollowingUser(highFive.athleteId);

                                                if (f != null) {
                                                    highFive.follow = f.follow;
                                                }
                                                else {
                                                    highFive.follow="notfollowing"; // set to 'notfollowing' explicitly. If we don't know about them, they are not being followed
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        })
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(
                                new Action1<List<Notification>>() {
                                    // Runs on the main thread because of observeOn, so it can
                                    // update views and the adapter.
                                    @Override
                                    public void call(List<Notification> notifications) {
                                        handleNotificationData(notifications);
                                    }
                                },
                                new Action1<Throwable>() {
                                    @Override
                                    public void call(Throwable throwable) {
                                        // Any stream error clears the screen to the empty state
                                        // instead of keeping older entries.
                                        if(throwable != null) {
                                            throwable.printStackTrace();
                                        }

                                        handleNotificationData(null);
                                    }
                                }
                        )
        );

    }


    @Override
    public void onPause() {
        super.onPause();

        notificationSubscription.clear();
    }

    /**
     * The shared list is cleared and refilled on every emission, so each one fully replaces what
     * is shown. Notifications flagged isDeleted are dropped.
     */
    private void handleNotificationData(List<Notification> notifications) {
        if (notifications == null || notifications.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            this.notifications.clear();
            notificationsRecyclerAdapter.notifyDataSetChanged();
        } else {
            emptyView.setVisibility(View.GONE);
            this.notifications.clear();
            for (Notification n : notifications) {
                if (!n.isDeleted) {
                    this.notifications.add(n);
                }
            }
            notificationsRecyclerAdapter.notifyDataSetChanged();
        }
    }
}
