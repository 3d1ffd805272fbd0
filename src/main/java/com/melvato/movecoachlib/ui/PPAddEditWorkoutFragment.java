/*
 * Shows the add-or-edit-workout web page inside the base web view and connects its save flow to
 * the hosting activity. newInstance packs the date, status, activity and workout id into the
 * arguments. onCreateView formats them with the stored user's id into the page URL, loads it, and
 * registers this fragment as the page's App script object. saveWebView asks the page to run its
 * own saveWebView script. closeWebView can be called from the page's scripts and hands control to
 * PPAddEditWorkoutActivity.onWebViewSave.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.util.Log;

public class PPAddEditWorkoutFragment extends PPBaseWebViewFragment {
    private static final String TAG = "PPAddEditWorkoutFragment";

    private static final String ARG_DATE = "date";
    private static final String ARG_STATUS = "status";
    private static final String ARG_ACTIVITY = "activity";
    private static final String ARG_WORKOUT_ID = "id";

    public static PPAddEditWorkoutFragment newInstance(String date, String status,
                                                       String activity, String workoutID) {
        PPAddEditWorkoutFragment f = new PPAddEditWorkoutFragment();
        Bundle args = new Bundle();
        args.putString(ARG_DATE, date);
        args.putString(ARG_STATUS, status);
        args.putString(ARG_ACTIVITY, activity);
        args.putString(ARG_WORKOUT_ID, workoutID);
        f.setArguments(args);
        return f;
    }

    public PPAddEditWorkoutFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        UserProfile user = SharedPrefs.getUser();
        // When no user is stored, no URL is loaded and no script bridge is registered.
        if (user != null) {
            // Missing or null arguments fall back to empty strings, so the formatted URL carries
            // empty fields rather than the text null.
            String date = getArguments().getString(ARG_DATE, "");
            String status = getArguments().getString(ARG_STATUS, "");
            String activity = getArguments().getString(ARG_ACTIVITY, "");
            String workoutID = getArguments().getString(ARG_WORKOUT_ID, "");
            String url = String.format(RuncoachAPI.ADD_EDIT_WORKOUT_URL, user.userId, date,
                    status, activity, workoutID);
            // The two-argument form passes showMenu as false, so the padding around the web view
            // is removed.
            initWebview(url, this);
        }

        return v;
    }

    public void saveWebView() {
        Log.d(TAG, "saveWebView()");
        String insertOptions = "javascript:saveWebView();";
        // A javascript: URL runs the call inside the currently loaded page instead of navigating
        // away from it.
        mWebview.loadUrl(insertOptions);
    }

    /**
     * This method is reachable from the page only through the App object that initWebview
     * registers.
     */
    @JavascriptInterface
    public void closeWebView() {
        Log.d(TAG, "closeWebView()");
        ((PPAddEditWorkoutActivity) getActivity()).onWebViewSave();
    }

}
