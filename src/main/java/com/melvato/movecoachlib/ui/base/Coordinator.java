/*
 * Pairs each activity or fragment with a view id and a presenter, in a map keyed by a random
 * string. The key is stored in the activity's intent extras or the fragment's arguments, because
 * the lifecycle callbacks receive only the component and must find their entry from it. The
 * constructor registers one activity and one fragment listener with Lifecycle. Through them, a
 * created event restores the presenter, a started event binds the view found by id and hands it to
 * the presenter, stopped drops it, save writes presenter state, and destroyed ends the presenter
 * and removes the entry. Components that never called add carry no key, so their events find no
 * entry and do nothing.
 */
package com.melvato.movecoachlib.ui.base;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.IdRes;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Coordinator will initialise all the UI components (View and Presenter), if you are creating new Activity or
 * Fragment, make sure you call the add method appropriately.
 * <p/>
 * <p/>
 * Each View will have only 1 Presenter attached
 */
public class Coordinator {
    /**
     * Created eagerly, and its constructor is what registers the listeners with Lifecycle.
     */
    private static Coordinator INSTANCE = new Coordinator();
    /**
     * The name under which the key is stored, both as an intent extra and in an argument bundle.
     */
    public static final String EXTRA_LIFECYCLE_KEY = "com.fnfdev.extra.lifecycle_key";

    public static Coordinator get() {
        return INSTANCE;
    }

    /**
     * An entry lives from add until the destroyed event for the same key.
     */
    private Map<String, Entry> entries = new HashMap<>();

    private static class Entry<View extends BaseView> {
        @IdRes
        public final int viewId;
        public final BasePresenter<View> presenter;

        public Entry(int viewId, BasePresenter<View> presenter) {
            this.viewId = viewId;
            this.presenter = presenter;
        }
    }

    private Coordinator() {
        Lifecycle.get().register(createFragmentLifecycle());
        Lifecycle.get().register(createActivityLifecycle());
    }

    /**
     * Each call makes a fresh key and writes it over any key already in the intent.
     */
    public <View extends BaseView> void add(Activity activity, @IdRes int viewId, BasePresenter<View> presenter) {
        String key = createKey();
        activity.getIntent().putExtra(EXTRA_LIFECYCLE_KEY, key);
        Coordinator.Entry<View> entry = new Entry<>(viewId, presenter);
        entries.put(key, entry);
    }

    public <View extends BaseView> void add(Fragment fragment, @IdRes int viewId, BasePresenter<View> presenter) {
        String key = createKey();
        // Fragments built without an arguments bundle fail here, because there would be nowhere to
        // keep the key.
        if (fragment.getArguments() == null) {
            throw new NullPointerException("argument bundle == null, please provide a default Bundle when creating your Fragment");
        }
        fragment.getArguments().putString(EXTRA_LIFECYCLE_KEY, key);
        Entry<View> entry = new Entry<>(viewId, presenter);
        entries.put(key, entry);
    }

    private Lifecycle.ActivityLifecycle createActivityLifecycle() {
        return new Lifecycle.ActivityLifecycle() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Coordinator.Entry entry = getEntry(activity);
                if (entry != null) {
                    // Saved state exists only when the component is being recreated, so nothing is
                    // restored on a first start.
                    if (savedInstanceState != null) {
                        entry.presenter.onRestore(savedInstanceState);
                    }
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                Coordinator.Entry entry = getEntry(activity);
                if (entry != null) {
                    // The view with this id must implement BaseView; it is bound to the presenter
                    // first and then handed to it.
                    BaseView view = (BaseView) activity.findViewById(entry.viewId);
                    view.bind(entry.presenter);
                    entry.presenter.takeView(view);
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Coordinator.Entry entry = getEntry(activity);
                if (entry != null) {
                    BaseView view = (BaseView) activity.findViewById(entry.viewId);
                    // The same view that was handed over on start is looked up again by id and
                    // dropped.
                    entry.presenter.dropView(view);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Coordinator.Entry entry = getEntry(activity);
                if (entry != null) {
                    entry.presenter.onSave(outState);
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Coordinator.Entry entry = getEntry(activity);
                if (entry != null) {
                    entry.presenter.onDestroy();
                }
                // The presenter is destroyed before its entry is removed, so any later event for
                // this component finds nothing.
                String key = getKey(activity);
                if (key != null) {
                    Coordinator.this.entries.remove(key);
                }
            }
        };
    }

    private Lifecycle.FragmentLifecycle createFragmentLifecycle() {
        return new Lifecycle.FragmentLifecycle() {
            @Override
            public void onFragmentCreated(Fragment fragment, Bundle savedInstanceState) {
                Coordinator.Entry entry = getEntry(fragment);
                if (entry != null) {
                    if (savedInstanceState != null) {
                        entry.presenter.onRestore(savedInstanceState);
                    }
                }
            }

            @Override
            public void onFragmentStarted(Fragment fragment) {
                Coordinator.Entry entry = getEntry(fragment);
                if (entry != null) {
                    // A fragment's view is found within the fragment's own layout, so the id only
                    // has to be unique there.
                    BaseView view = (BaseView) fragment.getView().findViewById(entry.viewId);
                    view.bind(entry.presenter);
                    entry.presenter.takeView(view);
                }
            }

            @Override
            public void onFragmentStopped(Fragment fragment) {
                Coordinator.Entry entry = getEntry(fragment);
                if (entry != null) {
                    // The same view that was handed over on start is looked up again by id and
                    // dropped.
                    BaseView view = (BaseView) fragment.getView().findViewById(entry.viewId);
                    entry.presenter.dropView(view);
                }
            }

            @Override
            public void onFragmentSavedInstanceState(Fragment fragment, Bundle outState) {
                Coordinator.Entry entry = getEntry(fragment);
                if (entry != null) {
                    entry.presenter.onSave(outState);
                }
            }

            @Override
            public void onFragmentDestroyed(Fragment fragment) {
                Coordinator.Entry entry = getEntry(fragment);
                if (entry != null) {
                    entry.presenter.onDestroy();
                }
                String key = getKey(fragment);
                // With the entry gone, a recreated fragment gets a new key and entry from
                // BaseFragment.onCreate.
                if (key != null) {
                    Coordinator.this.entries.remove(key);
                }
            }
        };
    }

    private Coordinator.Entry getEntry(Activity activity) {
        return entries.get(getKey(activity));
    }

    private Coordinator.Entry getEntry(Fragment fragment) {
        return entries.get(getKey(fragment));
    }

    private String getKey(Activity activity) {
        return activity.getIntent().getStringExtra(EXTRA_LIFECYCLE_KEY);
    }

    private String getKey(Fragment fragment) {
        return fragment.getArguments().getString(EXTRA_LIFECYCLE_KEY);
    }

    private String createKey() {
        // A random UUID gives each component its own key, so entries do not overwrite one another.
        return UUID.randomUUID().toString();
    }

}
