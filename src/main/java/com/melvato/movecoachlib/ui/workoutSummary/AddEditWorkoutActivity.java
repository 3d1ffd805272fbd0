/*
 * Screen for adding or editing a workout. The static starter puts the workout id into the
 * launching intent. onCreate reads it back, and presenter() passes it to a new
 * AddEditWorkoutPresenter. The base activity gets the layout id and root view id to use.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.ui.base.BaseActivity;
import com.melvato.movecoachlib.ui.base.BasePresenter;
import com.melvato.movecoachlib.ui.base.BaseView;

public class AddEditWorkoutActivity extends BaseActivity {

    private static final String TAG = AddEditWorkoutActivity.class.getSimpleName();

    private static final String ARG_WORKOUT_ID = "ARG_WORKOUT_ID";
    private String workoutId = "";


    public AddEditWorkoutPresenter presenter;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The id is read before super.onCreate so that workoutId is already set if the base class
        // calls presenter() during its own setup. Bundle.getString returns null when the key is
        // absent, which replaces the empty default.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            workoutId = bundle.getString(ARG_WORKOUT_ID);
        }

        super.onCreate(savedInstanceState);
    }


    @Override
    protected BasePresenter<? extends BaseView> presenter() {
        presenter = new AddEditWorkoutPresenter(workoutId);
        return presenter;
    }

    @Override
    protected int layoutId() {
        return R.layout.activity_add_edit_workout;
    }

    @Override
    protected int viewId() {
        return R.id.root_add_edit_activity;
    }

    /**
     * The id may be null; it is passed through unchanged as the ARG_WORKOUT_ID extra.
     */
    public static void startAddEditWorkout(Context context, String workoutId) {
        Intent i = new Intent(context, AddEditWorkoutActivity.class);
        i.putExtra(ARG_WORKOUT_ID, workoutId);
        context.startActivity(i);
    }
}
