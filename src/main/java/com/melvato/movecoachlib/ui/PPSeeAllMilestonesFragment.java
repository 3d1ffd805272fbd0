/*
 * Loads the milestones web page for one user through the base web view fragment, passing itself so
 * page script can reach closeWebView. The user id comes from the arguments that newInstance
 * writes, or else from the signed-in user in SharedPrefs, and is put into the page URL.
 */
package com.melvato.movecoachlib.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.util.Log;

/**
 * Web page listing every milestone a user has earned and the ones still ahead.
 */
public class PPSeeAllMilestonesFragment extends PPBaseWebViewFragment {
    private static final String TAG = "PPSeeAllMilestonesFragment";

    private static final String ARG_USER_ID = "userId";

    /**
     * @param userId whose milestones to list; null means the signed-in user
     */
    public static PPSeeAllMilestonesFragment newInstance(@Nullable String userId) {
        PPSeeAllMilestonesFragment f = new PPSeeAllMilestonesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_ID, userId);
        f.setArguments(args);
        return f;
    }

    public PPSeeAllMilestonesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        String userId = getArguments().getString(ARG_USER_ID);
        // A null argument falls back to the stored user; with no signed-in user either, no URL is
        // built and initWebview is not called.
        if (userId == null) {
            UserProfile user = SharedPrefs.getUser();
            if (user != null) {
                userId = user.userId;
            }
        }
        if (userId != null) {
            String url = String.format(RuncoachAPI.SEE_ALL_MILESTONES_URL, userId);
            initWebview(url, this);
        }

        return v;
    }

    /**
     * Page script calls this to close; the host must be a PPSeeAllMilestonesActivity, which
     * handles it in onWebViewSave, or the cast throws.
     */
    @JavascriptInterface
    public void closeWebView() {
        Log.d(TAG, "closeWebView()");
        ((PPSeeAllMilestonesActivity) getActivity()).onWebViewSave();
    }

}
