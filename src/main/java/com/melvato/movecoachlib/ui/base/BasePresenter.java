package com.melvato.movecoachlib.ui.base;

import android.os.Bundle;
import android.support.annotation.NonNull;

/**
 * Presenter base driven by Coordinator. The view is held only between takeView (onStart) and
 * dropView (onStop), so getView() returns null while the screen is stopped and subclasses check
 * for that before each use.
 */
public abstract class BasePresenter<V extends BaseView> {

    private V view;

    /**
     * Called on every start, after the view was bound to this presenter.
     */
    public void takeView(V view) {
        this.view = view;
        onViewReady();
    }

    /**
     * Forgets the view only if it is the one taken, so a stale view cannot clear a newer one.
     */
    public void dropView(V view) {
        if (this.view == view) {
            this.view = null;
        }
    }

    protected V getView() {
        return view;
    }

    /**
     * Runs each time a view has been taken.
     */
    protected void onViewReady() {
    }

    /**
     * Writes into the host's saved state.
     */
    protected void onSave(@NonNull Bundle outState) {
    }

    /**
     * Called only when the host is re-created with saved state.
     */
    protected void onRestore(@NonNull Bundle savedInstanceState) {
    }

    /**
     * The host is gone for good. Subclasses unsubscribe here.
     */
    protected void onDestroy() {
        view = null;
    }
}
