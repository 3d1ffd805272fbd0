/*
 * Base for fragments that have a presenter. In onCreate it registers the subclass's view id and
 * presenter with Coordinator, then passes each lifecycle step to Lifecycle, which relays it to
 * Coordinator to restore, bind, drop, save and destroy that presenter. Coordinator.add throws when
 * the arguments bundle is null, so each subclass must be created with arguments set.
 */
package com.melvato.movecoachlib.ui.base;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration comes first so that the entry already exists when the created event tries
        // to restore saved state into the presenter.
        Coordinator.get().add(this, viewId(), presenter());
        Lifecycle.get().onFragmentCreated(this, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        Lifecycle.get().onFragmentStarted(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Lifecycle.get().onFragmentStopped(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Lifecycle.get().onFragmentSavedInstanceState(this, outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Lifecycle.get().onFragmentDestroyed(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false leaves attaching the inflated layout to the container, as a fragment's
        // view requires.
        return inflater.inflate (layoutId(), container, false);
    }

    /**
     * This id is looked up in the fragment's own views.
     */
    @IdRes
    protected abstract int viewId();

    protected abstract
    @LayoutRes int layoutId();

    /**
     * Called once in each onCreate, and the result is kept by Coordinator until the fragment is
     * destroyed.
     */
    protected abstract BasePresenter<? extends BaseView> presenter();

}
