/*
 * Groups one day's completed and scheduled workouts under a date string so the day can be handed
 * around as a CalendarItem. Callers can start from empty lists and fill them through the add
 * methods, or pass in ready lists, which are kept by reference.
 */
package com.melvato.movecoachlib.model;

import com.melvato.movecoachlib.ui.calendar.CalendarItem;

import java.util.ArrayList;
import java.util.List;

public class WorkoutDay implements CalendarItem{

    private static final String TAG = WorkoutDay.class.getSimpleName();
    private List<CompletedWorkout> completedWorkouts;
    private List<ScheduledWorkout> scheduledWorkouts;
    private String date;

    /**
     * The date stays null until setDate is called.
     */
    public WorkoutDay() {
        this.completedWorkouts = new ArrayList<>();
        this.scheduledWorkouts = new ArrayList<>();
    }

    public WorkoutDay(String date) {
        this.completedWorkouts = new ArrayList<>();
        this.scheduledWorkouts = new ArrayList<>();
        this.date = date;
    }

    /**
     * Stores the given lists themselves, not copies, so later changes to them show up here.
     * Passing null makes the matching add method throw NullPointerException.
     */
    public WorkoutDay(List<CompletedWorkout> completedWorkouts, List<ScheduledWorkout> scheduledWorkouts, String date) {
        this.completedWorkouts = completedWorkouts;
        this.scheduledWorkouts = scheduledWorkouts;
        this.date = date;
    }

    public void addCompletedWorkout(CompletedWorkout completedWorkout) {
        completedWorkouts.add(completedWorkout);
    }

    public void addScheduledWorkout(ScheduledWorkout scheduledWorkout) {
        scheduledWorkouts.add(scheduledWorkout);
    }

    /**
     * Returns the live list, so edits made by the caller change this day.
     */
    public List<CompletedWorkout> getCompletedWorkouts() {
        return completedWorkouts;
    }

    public void setCompletedWorkouts(List<CompletedWorkout> completedWorkouts) {
        this.completedWorkouts = completedWorkouts;
    }

    public List<ScheduledWorkout> getScheduledWorkouts() {
        return scheduledWorkouts;
    }

    public void setScheduledWorkouts(List<ScheduledWorkout> scheduledWorkouts) {
        this.scheduledWorkouts = scheduledWorkouts;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
