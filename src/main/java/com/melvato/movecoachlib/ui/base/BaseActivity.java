package com.melvato.movecoachlib.ui.base;

import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;

/**
 * Activity base that registers its view id and presenter with Coordinator. Unlike BaseFragment it
 * pushes no events itself: Lifecycle gets them from the Application once bound.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // add must run before super.onCreate, which fires onActivityCreated, so the entry exists
        // when restore looks it up.
        Coordinator.get().add(this, viewId(), presenter());
        super.onCreate(savedInstanceState);
        // The view under viewId must be in place by onStart, where Coordinator binds it.
        setContentView(layoutId());
    }

    /**
     * This id is looked up in this activity's views.
     */
    @IdRes
    protected abstract int viewId();

    protected abstract
    @LayoutRes int layoutId();

    protected abstract BasePresenter<? extends BaseView> presenter();

}
