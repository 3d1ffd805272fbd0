package com.melvato.movecoachlib;

/**
 * Addresses of the web pages the app opens, and the root they and relative image paths live under.
 * Format arguments are all strings, so the templates use %s only. Every page URL already holds a
 * '?', since the app appends "&...".
 */
public interface RuncoachAPI {

    /** Same value as R.string.api_base_url; ends with "/". */
    String API_BASE_URL = App.getContext().getString(R.string.api_base_url);

    String LOGIN_URL = API_BASE_URL + "mobileLogin.php?device=android";
    /** (userId) */
    String ACCOUNT_SETTINGS_URL = API_BASE_URL + "mobileWeb.php?page=accountSettings&uid=%s";
    /** (userId) */
    String SYNC_DEVICE_URL = API_BASE_URL + "mobileWeb.php?page=syncDevice&uid=%s";
    /** (userId) */
    String SCHEDULE_HISTORY_URL = API_BASE_URL + "mobileWeb.php?page=scheduleHistory&uid=%s";
    /** (userId) */
    String FULL_SCHEDULE_URL = API_BASE_URL + "mobileWeb.php?page=fullSchedule&uid=%s";
    /** (userId, vo2Id or "") */
    String RECALCULATE_SCHEDULE_URL_NEW = API_BASE_URL + "mobileWeb.php?page=recalculateSchedule&uid=%s&vo2id=%s";
    /** (userId) */
    String RESTART_SCHEDULE_URL = API_BASE_URL + "mobileWeb.php?page=restartSchedule&uid=%s";
    /** (userId) */
    String ADD_INACTIVITY_URL = API_BASE_URL + "mobileWeb.php?page=addInactivity&uid=%s";
    /** (userId) */
    String ADD_GOAL_URL = API_BASE_URL + "mobileWeb.php?page=addGoal&uid=%s";
    /** (userId, goalId) */
    String EDIT_GOAL_URL = API_BASE_URL + "mobileWeb.php?page=editGoal&uid=%s&goalId=%s";
    /** (userId) */
    String ADD_RACE_URL = API_BASE_URL + "mobileWeb.php?page=addRace&uid=%s";
    /** (userId, race or workout id) */
    String EDIT_RACE_URL = API_BASE_URL + "mobileWeb.php?page=editRace&uid=%s&raceId=%s";
    /** (userId, date yyyy-MM-dd or "", status "add"/"edit", activity, workoutId or "") */
    String ADD_EDIT_WORKOUT_URL = API_BASE_URL
            + "mobileWeb.php?page=addEditWorkout&uid=%s&date=%s&status=%s&activity=%s&workoutId=%s";
    String SEE_ALL_MILESTONES_URL = API_BASE_URL + "mobileWeb.php?page=milestones&uid=%s";

    /** Opened in the external browser. */
    String BLOG_URL = API_BASE_URL + "blog/";
}
