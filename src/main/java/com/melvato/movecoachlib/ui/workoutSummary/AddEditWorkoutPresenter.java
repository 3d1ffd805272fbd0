/*
 * Presenter for the add/edit workout screen. Its save, restore, destroy and view-ready hooks each
 * pass straight to BasePresenter, so all of its behaviour comes from the base class.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.melvato.movecoachlib.ui.base.BasePresenter;

public class AddEditWorkoutPresenter extends BasePresenter<AddEditWorkoutView> {

    private static final String TAG = AddEditWorkoutPresenter.class.getSimpleName();

    public AddEditWorkoutPresenter (String workoutId) {
    }


    @Override
    protected void onSave(@NonNull Bundle outState) {
        super.onSave(outState);
    }

    @Override
    protected void onRestore(@NonNull Bundle outState) {
        super.onRestore(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onViewReady() {
        super.onViewReady();
    }

}
