/*
 * Handles a timed alarm broadcast. If a user is stored, it first re-arms the alarm, then on a
 * separate thread refreshes notifications and requests, counts the relevant unread items, and
 * shows the daily notification when at least three are pending and no known push notification is
 * still active. goAsync keeps the broadcast alive until the thread calls finish. Fetch failures
 * are printed, and counting goes on with whatever the repositories hold.
 */
package com.melvato.movecoachlib;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvato.movecoachlib.model.Notification;
import com.melvato.movecoachlib.model.NotificationData;
import com.melvato.movecoachlib.model.Request;
import com.melvato.movecoachlib.repository.FetchNotifications;
import com.melvato.movecoachlib.repository.FetchRequests;
import com.melvato.movecoachlib.repository.NotificationsRepository;
import com.melvato.movecoachlib.repository.RequestsRepository;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.Log;

import java.util.List;

import rx.Observable;
import rx.functions.Func2;

// when the alarm is triggered, it runs the onReceive method
// it resets the alarm then may launch a notification
public class TimedNotificationReceiver extends BroadcastReceiver {
    private static final String TAG = TimedNotificationReceiver.class.getSimpleName();
    /**
     * The count must reach this value: a count of 2 shows nothing, a count of 3 shows the
     * notification.
     */
    private static final int IN_APP_NOTIFICATION_THRESHOLD = 3;

    private NotificationsRepository notificationsRepository = new NotificationsRepository();
    private RequestsRepository requestsRepository = new RequestsRepository();
    private SetNotificationAlarm setNotificationAlarm = new SetNotificationAlarm();

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (SharedPrefs.getUser() != null) {
            // The alarm is re-armed before any background work, so the next run is scheduled even
            // if fetching fails.
            setNotificationAlarm.execute(context);
            // The returned PendingResult must be finished; the worker thread calls finish as its
            // last step.
            final PendingResult pendingResult = goAsync();

			// fetch notifications and requests in the background, then decide whether to notify
			final Thread runThread = new Thread(new Runnable() {
				@Override
				public void run() {

					final FetchNotifications fetchNotifications = new FetchNotifications();
					final FetchRequests fetchRequests = new FetchRequests();

					///Set notifications values
					try {
						// Each fetch blocks for its first result inside its own try, so one
						// failing does not skip the other.
						fetchNotifications.execute("0").toBlocking().first();
					} catch (Exception e) {
						e.printStackTrace();
					}
					try {
						fetchRequests.executeWithObservable().toBlocking().first();
					} catch (Exception e) {
						e.printStackTrace();
					}

					int notificationCount = getInAppNotificationCount();

					// only show a notification if user has at least IN_APP_NOTIFICATION_THRESHOLD in-app
					if (notificationCount >= IN_APP_NOTIFICATION_THRESHOLD && !notificationsAreShowing(context)) {
						showDailyNotification(context, notificationCount);
					}

					pendingResult.finish();
				}
			});
			runThread.start();
        }
    }

    private int getInAppNotificationCount() {
        int notificationCount = 0;

        try {
            // Blocks on one item from each repository. Requests count when their type is allowed;
            // notifications count when unviewed, not deleted and of an allowed type. For example,
            // 2 allowed requests plus 1 unviewed notification give 3, which meets the threshold.
            // Any exception, including a null notificationList, leaves the count at 0, so no
            // notification is shown.
            notificationCount = Observable.zip(requestsRepository.get(), notificationsRepository.get(), new Func2<List<Request>, NotificationData, Integer>() {
                        @Override
                        public Integer call(List<Request> requests, NotificationData notificationData) {
                            int requestCount = 0;
                            int notificationCount = 0;

                            if (requests != null)
                                for (Request r : requests) {
                                    if (Request.isAllowedType(r))
                                        requestCount++;
                                }

                            if (notificationData != null)
                                for (Notification notification : notificationData.notificationList) {
                                    if (!notification.viewed && !notification.isDeleted && Notification.isAllowedType(notification))
                                        notificationCount++;
                                }

                            Log.i(TAG, "In-app notification count: " + (requestCount + notificationCount));
                            return requestCount + notificationCount;
                        }
                    }
            ).toBlocking().first();
        } catch (Exception e) {
        }

        return notificationCount;
    }

    private boolean notificationsAreShowing(Context context) {
        boolean showing = false;

        // Stops at the first type whose pending intent still exists.
        for (PushNotification.Type pid : PushNotification.Type.values()) {
            if (notificationIsShowing(pid.getId(), context)) {
                showing = true;
                break;
            }
        }

        return showing;
    }

    public boolean notificationIsShowing(int id, Context context) {
        Log.i(TAG, "Checking notification id: " + id);

        // The lookup matches on request code id and on the intent's action and component, but not
        // its flags. FLAG_NO_CREATE makes getActivity return null instead of creating one, so the
        // call is only an existence test.
        Intent notificationIntent = new Intent(context, PPMainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setAction("ACTION_PUSH_NOTIFICATION");

        PendingIntent pendingIntent = null;
        pendingIntent = PendingIntent.getActivity(context, id, notificationIntent, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_ONE_SHOT);

        boolean alreadyExists;
        if (pendingIntent == null) {
            Log.i(TAG, "pendingIntent returned null, therefore it DID NOT exist!");
            alreadyExists = false;
        } else {
            Log.i(TAG, "pendingIntent not null, therefore it already exists!");
            alreadyExists = true;
        }
        return alreadyExists;
    }

    /**
     * The count is passed on so the shown notification can report it.
     */
    public void showDailyNotification(Context context, int inAppNotificationCount) {
        PushNotification.showDailyNotification(context, inAppNotificationCount);
    }
}
