/*
 * Decides where the app starts from the stored API token. With no token, a web login page is shown
 * in a WebView fragment. With a token, data is synced and the main screen opens. Methods marked as
 * JavaScript interfaces are called from page script: the login callback stores the token and
 * fetches the user profile off the main thread, then either saves the profile and moves on, or
 * clears the token and shows the login page again. An app-link intent whose path matches a
 * configured path loads the login page with a custom token taken from the link.
 */
package com.melvato.movecoachlib.ui.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.DataManager;
import com.melvato.movecoachlib.IsStepCounterAvailable;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.RuncoachApiV2;
import com.melvato.movecoachlib.RuncoachRestAdapter;
import com.melvato.movecoachlib.ScheduleGoogleFitSyncAlarm;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.model.UserProfile;
import com.melvato.movecoachlib.ui.PPBaseWebViewFragment;
import com.melvato.movecoachlib.ui.PPLoadingFragment;
import com.melvato.movecoachlib.ui.ProfilePicActivity;
import com.melvato.movecoachlib.ui.main.PPMainActivity;
import com.melvato.movecoachlib.util.AndroidSchedulers;
import com.melvato.movecoachlib.util.Log;
import com.melvato.movecoachlib.util.SafeJsonObject;
import com.google.gson.JsonObject;

import retrofit2.Response;
import retrofit2.Retrofit;

import rx.Subscription;
import rx.functions.Action1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

public class LoginWebActivity extends ProfilePicActivity {
    private static final String TAG = "LoginWebActivity";

    private DataManager dataManager = DataManager.getInstance();
    /**
     * Holds the profile request started by onLoginSuccess. Clearing it in onDestroy drops a
     * response that arrives after the activity is gone.
     */
    private CompositeSubscription subscriptions = new CompositeSubscription();

    private IsStepCounterAvailable isStepCounterAvailable = new IsStepCounterAvailable();

    /**
     * Runs when an existing instance gets a new intent instead of a fresh one being created. A
     * matching app link replaces the login fragment with one built from the link URL. Any other
     * intent makes the current page show its first step through its showStep script function.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(openedViaWebApplink(intent)){
            showWebLoginScreenFromAppLink(intent.getData().toString());
        }
        else {
            WebView webview = (WebView) findViewById(R.id.webview);
            // findViewById returns null when no view with that id is in the current hierarchy, and
            // then no script call is sent.
            if (webview != null) {
                webview.loadUrl("javascript:showStep('mStep1')");
            }
        }
    }

    /**
     * True only when the intent has a data URI whose path equals the path_web_log string resource,
     * ignoring case. Each step is null-checked, so an intent with no data or no path returns
     * false.
     */
    private boolean openedViaWebApplink(Intent i){
        return i!=null && i.getData()!=null && i.getData().getPath()!=null && i.getData().getPath().equalsIgnoreCase(getString(R.string.path_web_log));
    }

    /**
     * The app-link check runs first, so a link opens the login page even when a token is already
     * stored. Otherwise an empty token means not logged in, and any other token skips the web
     * page.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String token = App.getAPIToken();

        setContentView(R.layout.activity_layout);

        //must happen after the setContentView call as we need to find views within the layout ourselves.
        if(openedViaWebApplink(getIntent())){
            showWebLoginScreenFromAppLink(getIntent().getData().toString());
        }
        else if (token.isEmpty()) {
            showWebLoginScreen();
        } else {
            syncUserData();
            startMainActivity(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        subscriptions.clear();
        super.onDestroy();
    }

    /**
     * Back first walks the WebView's own page history and only leaves the activity once the page
     * cannot go back.
     */
    @Override
    public void onBackPressed() {
        WebView webview = (WebView) findViewById(R.id.webview);
        if (webview != null && webview.canGoBack()) {
            webview.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The fragment in the container is cast to the login web fragment. The temporary image value
     * is passed to the page's onSetProfilePicComplete script function as a single-quoted string.
     */
    @Override
    protected void onSetProfilePicComplete(String temporaryImage) {
        PPLoginWebFragment fragment = (PPLoginWebFragment) getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            WebView webview = (WebView) fragment.getView().findViewById(R.id.webview);
            if (webview != null) {
                webview.loadUrl("javascript:onSetProfilePicComplete('" + temporaryImage + "');");
            }
        }
    }

    /**
     * Builds the server login address from the api_base_url resource, the trimmed user id as
     * token, the return scheme resource and a fixed device value, then opens it outside the app.
     * For example, user id " 42 " gives base + "fitbitLogin.php?token=42&returnScheme=" + scheme +
     * "&device=android". The same scheme resource is used by startActivityFromFitbitAuth.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void launchFitbitAuth(String userId) {
        String automaticLoginUrl = getString(R.string.api_base_url) + "fitbitLogin.php?token=" + userId.trim() + "&returnScheme=" + getString(R.string.fitbit_scheme) + "&device=android";

        Log.i(TAG, "Launching chrome for Fitbit login");
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(automaticLoginUrl));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean hasStepSensor() {
        return isStepCounterAvailable.execute(this);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onSyncStepCounter() {
        dataManager.syncStepCounter();
    }

    /**
     * Always answers true, whatever the device.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public boolean doesSupportGoogleFit() {
        return true;
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void onGoogleFitSyncEnabled() {
        ScheduleGoogleFitSyncAlarm scheduleGoogleFitSyncAlarm = new ScheduleGoogleFitSyncAlarm();
        scheduleGoogleFitSyncAlarm.execute(App.getContext());
    }

    /**
     * Opens the fitness app's store listing through the market scheme. If no activity handles that
     * scheme, the same listing opens as a web page instead.
     */
    @JavascriptInterface
    public void onClickedGoogleFitMarketLink()  {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")));
        }
    }


    /**
     * Methods marked JavascriptInterface are invoked by the WebView on a background thread. The
     * loading fragment replaces the page and the keyboard is closed before the trimmed token goes
     * to onLoginSuccess.
     */
    @SuppressWarnings({"unused", "ConstantConditions"})
    @JavascriptInterface
    public void loginFromWebview(String userId) {
        userId = userId.trim();
        android.util.Log.d(TAG, "loginFromWebview()");

        showLoadingScreen();
        App.closeKeyboard(this);
        onLoginSuccess(userId);
    }
    /**
     * Script calls arrive off the main thread, so the picture prompt is posted with runOnUiThread.
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setProfilePic(final String userId) {
        final String trimToken=userId.trim();
        android.util.Log.d(TAG, "setProfilePic()");

        App.closeKeyboard(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                promptSetProfilePic(trimToken);
            }
        });
    }


    /**
     * The token is stored and set as the REST adapter's authorization before the profile request
     * is built, so the request carries it.
     */
    private void onLoginSuccess(final String userToken) {
        android.util.Log.d(TAG, "Login successful");

        App.storeAPIToken(userToken);

        RuncoachRestAdapter.getInstance().setUserAuthorizationToken(userToken);

        Retrofit retrofit = RuncoachRestAdapter.getInstance().getOldApiRetrofit();

        RuncoachApiV2 api = retrofit.create(RuncoachApiV2.class);
        // The request runs on the IO scheduler, and its result is delivered on the main thread,
        // where fragment swaps and starting the main activity happen.
        Subscription subscription = api.getUserProfile().subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<Response<JsonObject>>() {
            @Override
            public void call(Response<JsonObject> jsonObjectResponse) {
                JsonObject result = jsonObjectResponse.body();
                // isSuccessful is false for any HTTP code outside 200-299. The token is then
                // cleared, so the next onCreate shows login again. A 200 response whose status is
                // anything other than "success" takes the same path in the last branch.
                if (!jsonObjectResponse.isSuccessful()) {
                    App.clearAPIToken();
                    showWebLoginScreen();
                    App.displayResponseError(LoginWebActivity.this, result);

                } else if (SafeJsonObject.getString(result, "status").equals("success")) {

                    // The profile is read from the "response" field and saved together with the
                    // token.
                    JsonObject jsonUser = SafeJsonObject.getJsonObject(result, "response");
                    UserProfile user = new UserProfile(userToken, jsonUser);

                    SharedPrefs.setUser(user);

                    syncUserData();
                    startMainActivity(true);
                } else {
                    App.clearAPIToken();
                    showWebLoginScreen();
                    App.displayResponseError(LoginWebActivity.this, result);
                }
            }
        }, new Action1<Throwable>() {
            // Network or parsing failures reset the session like a failed response, but show no
            // error message.
            @Override
            public void call(Throwable throwable) {
                App.clearAPIToken();
                showWebLoginScreen();
            }
        });

        subscriptions.add(subscription);
    }

    private void syncUserData() {
        dataManager.syncForLogin();
    }

    /**
     * Finishing this activity keeps Back from returning to login. animate picks the push-left
     * transition, otherwise transitions are turned off. Both callers here pass true.
     */
    private void startMainActivity(boolean animate) {
        PPMainActivity.startActivity(this);

        if (animate) {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            overridePendingTransition(0, 0);
        }

        finish();
    }

    /**
     * Each swap replaces whatever fragment is in the container. commitAllowingStateLoss lets a
     * swap go through even after state has been saved.
     */
    private void showLoadingScreen() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                .replace(R.id.container, new PPLoadingFragment())
                .commitAllowingStateLoss();
    }

    private void showWebLoginScreen() {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                .replace(R.id.container, new PPLoginWebFragment())
                .commitAllowingStateLoss();
    }

    private void showWebLoginScreenFromAppLink(String url) {
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                .replace(R.id.container, PPLoginWebFragment.getInstance(url))
                .commitAllowingStateLoss();
    }

    public static class PPLoginWebFragment extends PPBaseWebViewFragment {
        private static final String KEY_URL = "url";
                /**
                 * Keeps the link URL for the onResume reload. It stays empty for the plain login
                 * page.
                 */
                private String mUrl="";
        public static PPLoginWebFragment getInstance(String url){
            PPLoginWebFragment ppLoginWebFragment = new PPLoginWebFragment();
            Bundle b = new Bundle();
            b.putString(KEY_URL, url);
            ppLoginWebFragment.setArguments(b);
            return ppLoginWebFragment;
        }

        /**
         * A page is loaded only on first creation, not when savedInstanceState is present.
         * Example: a link ending in ?rwCustomToken=a%20b is decoded to "a b" and re-encoded,
         * giving LOGIN_URL + "&rwCustomToken=a%20b". The "&" assumes LOGIN_URL already has a query
         * string.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            if (savedInstanceState == null) {
                Bundle extras = getArguments();
                if (extras != null) {
                    String url = extras.getString(KEY_URL);
                    android.util.Log.i(TAG, extras.keySet().toString());
                    if (url != null && !url.isEmpty()){
                        getActivity().getIntent().putExtra(KEY_URL,"");
                        mUrl = url;
                        android.util.Log.i(TAG, "url received");
                        StringBuilder finalUrl = new StringBuilder(RuncoachAPI.LOGIN_URL);
                        Uri uri = Uri.parse(url);
                        finalUrl.append("&rwCustomToken=");
                        finalUrl.append(Uri.encode(uri.getQueryParameter("rwCustomToken")));
                        initWebview(finalUrl.toString(), getActivity());

                    }
                    else{
                        initWebview(RuncoachAPI.LOGIN_URL, getActivity());
                    }
                }
                else{
                    initWebview(RuncoachAPI.LOGIN_URL, getActivity());
                }
            }
            return view;
        }

        /**
         * If the base fragment's mLoadSuccess is still false on resume, the page is set again from
         * mUrl, which is either the raw link URL or empty.
         */
        @Override
        public void onResume() {
            super.onResume();
            android.util.Log.i(TAG, "Resuming");
            if(!mLoadSuccess){
                setUrl(mUrl);
            }
        }
    }

    public static void startActivity(Activity activity) {
        android.util.Log.i(TAG, "startActivity");

        Intent intent = new Intent(activity, LoginWebActivity.class);
        android.util.Log.i(TAG, "startActivity");

        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }


    /**
     * The data URI is the configured scheme plus "://launch". It counts as an app link only if its
     * path matches path_web_log.
     */
    public static void startActivityFromFitbitAuth(Context context) {
        Intent intent = new Intent(context, LoginWebActivity.class);
        intent.setData(Uri.parse(context.getString(R.string.fitbit_scheme) + "://launch"));
        context.startActivity(intent);
    }

    public static void startActivityFromAppLink(Context context, Intent appLinkIntent) {
        Intent intent = new Intent(context, LoginWebActivity.class);
        intent.setData(appLinkIntent.getData());
        context.startActivity(intent);
    }
}
