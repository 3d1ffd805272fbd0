/*
 * Reads the path of the data URI that launched this activity and hands off to the web login screen
 * or to the main activity. The login path is checked before the stored-token check, so a login
 * link works even when no user token is saved. A missing token, scheme, intent or path sends the
 * user to the plain login page instead. Each other recognised path forwards the unchanged
 * launching intent to PPMainActivity. Paths are compared case-insensitively with string resources,
 * and each handled branch calls finish() so this routing screen does not stay on the back stack.
 */
package com.melvato.movecoachlib.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

/**
 * Routes incoming app links to the login screen or to the matching section of the main activity.
 * */
public class AppLinkActivity extends AppCompatActivity {

    //region fields
    private static final String TAG = AppLinkActivity.class.getSimpleName();
    //endregion fields

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // fetch the intent the activity was started with and the application link data and path
        Intent intent = getIntent();
        String scheme = intent.getScheme();
        // An intent without a data URI gives a null path, which the fallback branch below sends to
        // the login page.
        String path = intent.getData() != null ? intent.getData().getPath() : null;
        Log.i(TAG, "scheme : " + scheme);
        Log.i(TAG, "path : " + path);

        // start the Login page
        if (path != null && path.equalsIgnoreCase(getString(R.string.path_web_log))) {
            Log.i(TAG, "starting login web activity");
            // The original intent is passed on, so the login screen receives the link's data.
            LoginWebActivity.startActivityFromAppLink(this, intent);
            // Finishing right after starting the next screen keeps back navigation from returning
            // to this empty activity.
            finish();

            // without a stored user token or a complete link, fall back to the login page
        } else if (SharedPrefs.getLastUserToken() == null || getIntent() == null || getIntent().getScheme() == null
                || path == null) {

            // Plain login start without the link intent, so the requested section is not carried
            // over.
            LoginWebActivity.startActivity(this);
            finish();

        } else  if (path.equalsIgnoreCase(getString(R.string.path_account_settings))) {
            // The section branches all forward the same intent and differ only in the path they
            // match, so adding a path means adding one more branch here.
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_settings))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_calendar))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_goal_edit))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_goals))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_leaderboard))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_notification))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_profile))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_request))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_sync_service))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_blog))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_schedule_history))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_log_workout))) {
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();

        } else if (path.equalsIgnoreCase(getString(R.string.path_today))) {
            // Last recognised section path; the order of these section checks does not affect the
            // result, since each compares against a different resource string.
            PPMainActivity.startActivityFromAppLink(this, intent);
            finish();
        }
    }
}
