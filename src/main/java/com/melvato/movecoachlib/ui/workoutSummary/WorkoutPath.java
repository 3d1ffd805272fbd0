/*
 * Holds one shared list of workout locations for the whole process through an eagerly created
 * singleton, so one component can store a path and another can read it.
 */
package com.melvato.movecoachlib.ui.workoutSummary;

import android.location.Location;

import java.util.ArrayList;

public class WorkoutPath {

    private ArrayList<Location> locationArrayList = new ArrayList<>();

    private static WorkoutPath ourInstance = new WorkoutPath();

    public static WorkoutPath getInstance() {
        return ourInstance;
    }

    private WorkoutPath() {
    }

    /**
     * Keeps the given list itself rather than a copy, so later changes by either side are shared.
     */
    public void setWorkoutPath(ArrayList<Location> workoutPath) {
        this.locationArrayList = workoutPath;
    }

    public ArrayList<Location> getWorkoutPath() {
        return this.locationArrayList;
    }
}
