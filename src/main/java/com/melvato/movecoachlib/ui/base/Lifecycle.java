/*
 * Fans activity and fragment lifecycle events out to registered listeners, in the order they were
 * registered. Activity events reach it from the framework only after
 * bindDefaultInternalActivityLifecycle has added the internal callback to the Application.
 * Fragment events come from callers such as BaseFragment, which call the public onFragment methods
 * themselves. The listener lists are copy-on-write, so registering during a dispatch does not
 * throw, and the new listener misses the event in progress.
 */
package com.melvato.movecoachlib.ui.base;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Lifecycle {
    /**
     * Created eagerly; Coordinator fetches this instance from its constructor to register with it.
     */
    private static Lifecycle INSTANCE = new Lifecycle();

    public static Lifecycle get() {
        return INSTANCE;
    }

    private List<FragmentLifecycle> fragmentLifecycles = new CopyOnWriteArrayList<>();
    private List<ActivityLifecycle> activityLifecycles = new CopyOnWriteArrayList<>();
    /**
     * Forwards five callbacks to the private dispatch methods below; resumed and paused keep the
     * empty defaults of the base class.
     */
    private DefaultActivityLifecycleCallback DEFAULT_ACTIVITY_LIFECYCLE_CALLBACK = new Lifecycle.DefaultActivityLifecycleCallback() {

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            Lifecycle.this.onActivityCreated(activity, savedInstanceState);
        }

        public void onActivityStarted(Activity activity) {
            Lifecycle.this.onActivityStarted(activity);
        }

        public void onActivityStopped(Activity activity) {
            Lifecycle.this.onActivityStopped(activity);
        }

        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Lifecycle.this.onActivitySaveInstanceState(activity, outState);
        }

        public void onActivityDestroyed(Activity activity) {
            Lifecycle.this.onActivityDestroyed(activity);
        }
    };

    /**
     * Without this call no activity events reach listeners, so Coordinator never restores, binds
     * or removes activity presenters.
     */
    public void bindDefaultInternalActivityLifecycle(Application application) {
        application.registerActivityLifecycleCallbacks(DEFAULT_ACTIVITY_LIFECYCLE_CALLBACK);
    }

    /**
     * There is no duplicate check, so a listener registered twice is called twice for each event.
     */
    public void register(ActivityLifecycle lifecycle) {
        activityLifecycles.add(lifecycle);
    }

    public void register(FragmentLifecycle lifecycle) {
        fragmentLifecycles.add(lifecycle);
    }

    /**
     * Public, unlike the activity methods, because fragments have no framework callback here and
     * must report their own events.
     */
    public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
        for (FragmentLifecycle lifecycle : fragmentLifecycles) {
            lifecycle.onFragmentCreated(fragment, savedInstanceState);
        }
    }

    public void onFragmentStarted(Fragment fragment) {
        for (FragmentLifecycle lifecycle : fragmentLifecycles) {
            lifecycle.onFragmentStarted(fragment);
        }
    }

    public void onFragmentStopped(Fragment fragment) {
        for (FragmentLifecycle lifecycle : fragmentLifecycles) {
            lifecycle.onFragmentStopped(fragment);
        }
    }

    public void onFragmentSavedInstanceState(Fragment fragment, Bundle outState) {
        for (FragmentLifecycle lifecycle : fragmentLifecycles) {
            lifecycle.onFragmentSavedInstanceState(fragment, outState);
        }
    }

    public void onFragmentDestroyed(Fragment fragment) {
        for (FragmentLifecycle lifecycle : fragmentLifecycles) {
            lifecycle.onFragmentDestroyed(fragment);
        }
    }

    /**
     * Private, so activity events come only through the internal callback registered with the
     * Application.
     */
    private void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        for (ActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivityCreated(activity, savedInstanceState);
        }
    }

    private void onActivityStarted(Activity activity) {
        for (ActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivityStarted(activity);
        }
    }

    private void onActivityStopped(Activity activity) {
        for (ActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivityStopped(activity);
        }
    }

    private void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivitySaveInstanceState(activity, outState);
        }
    }

    private void onActivityDestroyed(Activity activity) {
        for (ActivityLifecycle lifecycle : activityLifecycles) {
            lifecycle.onActivityDestroyed(activity);
        }
    }

    /**
     * Package-private, so only classes in this package, such as Coordinator, can implement it.
     */
    interface FragmentLifecycle {

        void onFragmentCreated(Fragment fragment, Bundle savedInstanceState);

        void onFragmentStarted(Fragment fragment);

        void onFragmentStopped(Fragment fragment);

        void onFragmentSavedInstanceState(Fragment fragment, Bundle outState);

        void onFragmentDestroyed(Fragment fragment);

    }

    /**
     * Package-private as well, and implemented in this package by Coordinator's activity listener.
     */
    interface ActivityLifecycle {

        void onActivityCreated(Activity activity, Bundle savedInstanceState);

        void onActivityStarted(Activity activity);

        void onActivityStopped(Activity activity);

        void onActivitySaveInstanceState(Activity activity, Bundle outState);

        void onActivityDestroyed(Activity activity);
    }

    /**
     * Gives every framework callback an empty body, so the instance above overrides only the
     * events it forwards.
     */
    private static class DefaultActivityLifecycleCallback implements Application.ActivityLifecycleCallbacks {

        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        }

        public void onActivityStarted(Activity a) {
        }

        /**
         * Resumed and paused events are received but never forwarded to listeners.
         */
        public void onActivityResumed(Activity a) {
        }

        public void onActivityPaused(Activity a) {
        }

        public void onActivityStopped(Activity a) {
        }

        public void onActivitySaveInstanceState(Activity a, Bundle state) {
        }

        public void onActivityDestroyed(Activity a) {
        }
    }
}
