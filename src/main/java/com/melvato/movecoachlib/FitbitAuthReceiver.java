package com.melvato.movecoachlib;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.melvato.movecoachlib.ui.login.LoginWebActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;

public class FitbitAuthReceiver extends AppCompatActivity {

    private static final String TAG = FitbitAuthReceiver.class.getSimpleName();

    /**
     * Routes the Fitbit auth result to the main screen when a user token exists,
     * otherwise to the login screen.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A stored user token means a logged-in session, so the user goes straight to the main
        // screen.
        if (SharedPrefs.getLastUserToken() != null) {
            PPMainActivity.startActivityFromFitbitAuth(this);
            // Both branches finish, so this routing activity never stays in the back stack.
            finish();
        } else {
            LoginWebActivity.startActivityFromFitbitAuth(this);
            finish();
        }
    }
}
