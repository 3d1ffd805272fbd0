/*
 * Hosts a single web page in a fragment under a toolbar whose title comes from the launching
 * intent, and exposes native hooks that the page's JavaScript can call. Callers use a static
 * startActivity overload, which packs the URL, title and flags into extras. onCreate reads them
 * back, builds a WebViewFragment with the URL and video flag, and keeps the save-button and
 * history flags in fields that later drive the options menu and back handling. The save menu item
 * reaches the fragment through its tag, and the fragment then asks the page itself to save, while
 * download, sync and authorization requests flow the other way, from the page into the fragment.
 */
package com.melvato.movecoachlib.ui;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.DataManager;
import com.melvato.movecoachlib.IsStepCounterAvailable;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.RuncoachAPI;
import com.melvato.movecoachlib.ScheduleGoogleFitSyncAlarm;
import com.melvato.movecoachlib.SharedPrefs;
import com.melvato.movecoachlib.util.FontManager;
import com.melvato.movecoachlib.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * <pre>
 * Displays a web page in a webview
 *
 * </pre>
 */
public class PPWebViewActivity extends AppCompatActivity {
    private final static String TAG = "PPWebViewActivity";
    /**
     * Tag under which the content fragment is added in onCreate and found again when the save item
     * is tapped; both sides must use this same value.
     */
    private static final String FRAG_TAG = "FRAG_TAG";

    /**
     * Intent extra keys; the startActivity overloads that write them and onCreate that reads them
     * must use identical strings.
     */
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";
    private static final String EXTRA_SAVE_BTN = "EXTRA_SAVE_BTN";
    private static final String EXTRA_IGNORE_HISTORY = "EXTRA_IGNORE_HISTORY ";
    private static final String EXTRA_YOUTUBE = "EXTRA_YOUTUBE";

    /**
     * Set from the intent in onCreate before the menu is built, and decides whether
     * onCreateOptionsMenu inflates the save item.
     */
    private boolean mHasSaveBtn;
    /**
     * When true, back and up close the activity at once instead of walking back through the web
     * view's page history.
     */
    private boolean ignoreHistory = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pplayout);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        Bundle extras = getIntent().getExtras();
        // Without extras there is no URL to load, so the activity closes with only the toolbar set
        // up and mHasSaveBtn left false.
        if (extras == null) {
            finish();
        } else {
            String url = extras.getString(EXTRA_URL);
            String title = extras.getString(EXTRA_TITLE);
            mHasSaveBtn = extras.getBoolean(EXTRA_SAVE_BTN, false);
            ignoreHistory = extras.getBoolean(EXTRA_IGNORE_HISTORY, false);

            // Replacing rather than adding keeps at most one fragment with FRAG_TAG in the
            // container; commitAllowingStateLoss lets the commit go through even after the
            // activity state was saved. EXTRA_YOUTUBE reads as false when the five-argument
            // overload started the activity, since that overload never writes the key.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container,
                             WebViewFragment.newInstance(url, extras.getBoolean(EXTRA_YOUTUBE)),
                             FRAG_TAG)
                    .commitAllowingStateLoss();

            // The title goes into the layout's own toolbar_title view, so the action bar's
            // built-in title is hidden to avoid showing two.
            actionBar.setDisplayShowTitleEnabled(false);
            ((TextView) toolbar.findViewById(R.id.toolbar_title)).setText(title);


            FontManager.setTypeface(toolbar, FontManager.OPENSANS_BOLD);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the menu even when no save item was inflated, in which case it is
        // simply empty.
        if (mHasSaveBtn) {
            getMenuInflater().inflate(R.menu.menu_ppsave_btn, menu);
            menu.findItem(R.id.action_save);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean outcome = true;

        // The up arrow goes through onBackPressed, so it follows the same history rule as the back
        // key.
        if (id == android.R.id.home) {
            onBackPressed();

        } else if (id == R.id.action_save) {
            // If no fragment is found under FRAG_TAG, the tap does nothing.
            WebViewFragment frag = (WebViewFragment) getSupportFragmentManager().findFragmentByTag(FRAG_TAG);
            if (frag != null) {
                frag.saveWebView();
            }
        } else {
            outcome = super.onOptionsItemSelected(item);
        }
        return outcome;
    }

    @Override
    public void onBackPressed() {
        if (ignoreHistory) {
            finish();
        } else {
            // findViewById searches the whole activity hierarchy, which includes the fragment's
            // views once attached; if the view is missing or has no earlier page, the activity
            // closes.
            WebView webview = (WebView) findViewById(R.id.webview);
            if (webview != null && webview.canGoBack()) {
                Log.d(TAG, "going back in webview");
                webview.goBack();
            } else {
                finish();
            }
        }
    }

    /**
     * Starts the viewer without the video flag, which onCreate then reads as false. The intent is
     * built on the application context but launched from the caller's context.
     */
    public static void startActivity(Context context, String url, String title, boolean hasSaveBtn,
                                     boolean ignoreHistory) {
        Intent intent = new Intent(App.getContext(), PPWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SAVE_BTN, hasSaveBtn);
        intent.putExtra(EXTRA_IGNORE_HISTORY, ignoreHistory);
        context.startActivity(intent);
    }

    /**
     * Full form of the launcher: every extra that onCreate reads is written here.
     */
    public static void startActivity(Context context, String url, String title, boolean hasSaveBtn,
                                     boolean ignoreHistory, boolean isYoutubeVideo) {
        Intent intent = new Intent(App.getContext(), PPWebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_SAVE_BTN, hasSaveBtn);
        intent.putExtra(EXTRA_IGNORE_HISTORY, ignoreHistory);
        intent.putExtra(EXTRA_YOUTUBE, isYoutubeVideo);
        context.startActivity(intent);
    }

    /**
     * Plain viewer: no save item, back walks page history, not a video.
     */
    public static void startActivity(Context context, String url, String title) {
        startActivity(context, url, title, false, false, false);
    }

    public static class WebViewFragment extends PPBaseWebViewFragment {

        private final static String ARG_URL = "ARG_URL";
        private final static String ARG_YOUTUBE = "EXTRA_YOUTUBE";

        private IsStepCounterAvailable isStepCounterAvailable = new IsStepCounterAvailable();
        private DataManager dataManager = DataManager.getInstance();

        public static WebViewFragment newInstance(String url, boolean isYoutubeVideo) {
            WebViewFragment frag = new WebViewFragment();
            Bundle args = new Bundle();
            args.putString(ARG_URL, url);
            args.putBoolean(ARG_YOUTUBE, isYoutubeVideo);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The video flag is put on the inherited field before the base onCreateView runs, and
            // the URL is then handed to initWebview together with this fragment.
            isYoutubeVideo = getArguments().getBoolean(ARG_YOUTUBE);
            View view = super.onCreateView(inflater, container, savedInstanceState);
            initWebview(getArguments().getString(ARG_URL), this);
            return view;
        }

        /**
         * Runs a saveWebView() function defined by the loaded page through a javascript: URL; what
         * gets saved is up to the page, and nothing comes back here.
         */
        public void saveWebView() {
            Log.d(TAG, "saveWebView()");
            mWebview.loadUrl("javascript:saveWebView();");

        }

        @JavascriptInterface
        public void closeWebView() {
            Log.d(TAG, "closeWebView()");
            getActivity().finish();
        }

        @JavascriptInterface
        public void downloadFile(String url, String filename) {
            Log.d(TAG, "downloadFile(" + url + ")");
            Log.d(TAG, "saving to downloads: " + filename);

            // A filename that resolves outside the public Downloads folder is logged and dropped
            // before anything is queued.
            if (!isInsideDownloads(filename)) {
                Log.e(TAG, "download destination outside downloads folder: " + filename);
                return;
            }

            String downloadUrl = RuncoachAPI.API_BASE_URL + url;
            DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
            req.allowScanningByMediaScanner();
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

            DownloadManager dm = (DownloadManager) App.getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            dm.enqueue(req);
        }

        /**
         * Resolves the filename against Downloads using canonical paths, so ".." segments and
         * symbolic links are followed before comparing. "report.pdf" gives Downloads/report.pdf
         * and passes, while "../x" lands beside Downloads and fails. Requiring a separator after
         * the base path also rejects the base itself (an empty filename) and siblings sharing its
         * prefix, such as Downloads2. Null input or an IOException yields false.
         */
        private static boolean isInsideDownloads(String filename) {
            if (filename == null) {
                return false;
            }
            File base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            try {
                String basePath = base.getCanonicalPath();
                String targetPath = new File(base, filename).getCanonicalPath();
                return targetPath.startsWith(basePath + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        @JavascriptInterface
        public boolean doesSupportGoogleFit() {
            return true;
        }

        @JavascriptInterface
        public void onGoogleFitSyncEnabled() {
            ScheduleGoogleFitSyncAlarm scheduleGoogleFitSyncAlarm = new ScheduleGoogleFitSyncAlarm();
            scheduleGoogleFitSyncAlarm.execute(App.getContext());
        }

        @JavascriptInterface
        public void launchFitbitAuth() {
            // The login URL joins the api_base_url string resource with the last user token, the
            // fitbit_scheme string as returnScheme and device=android as query parameters.
            String url = getString(R.string.api_base_url) + "fitbitLogin.php?token=" + SharedPrefs.getLastUserToken()
                    + "&returnScheme=" + getString(R.string.fitbit_scheme) + "&device=android";
            Log.i(TAG, "Launching chrome for fitbit auth");
            Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed for the browser to start in its own task.
            browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(browser);
        }

        @JavascriptInterface
        public void onClickedGoogleFitMarketLink() {
            // Tries the Play Store app's market: link first; if no app handles it, opens the same
            // listing on the Play Store website.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.fitness")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.fitness")));
            }
        }

        @JavascriptInterface
        public boolean hasStepSensor() {
            // Answers the page with the step counter check run against this fragment's context.
            return isStepCounterAvailable.execute(getContext());
        }

        @JavascriptInterface
        public void onSyncStepCounter() {
            // Step syncing is handed to the shared DataManager instance.
            dataManager.syncStepCounter();
        }


    }
}
