/*
 * Hosts one WebView with a loading spinner, and swaps in a disconnected screen when a load fails.
 * onCreateView inflates the layout, gives the container a unique id, enables JavaScript and DOM
 * storage, and installs a client that keeps same-host links in the view and opens other links
 * externally. Subclasses call initWebview after onCreateView to register the App bridge and start
 * loading through setUrl. setUrl hides the page, shows the spinner, removes any old disconnected
 * screen and arms mClearHistory. The client's onPageFinished and onReceivedError then reveal
 * either the page or the error screen, and they share the mLoadSuccess and mClearHistory flags
 * with setUrl.
 */
package com.melvato.movecoachlib.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvato.movecoachlib.App;
import com.melvato.movecoachlib.R;
import com.melvato.movecoachlib.util.Log;

import java.util.Random;
import java.util.UUID;

/**
 * A base fragment that implement most webview methods for fragments which show webview content
 */
public class PPBaseWebViewFragment extends PPBaseFragment {
    private static final String TAG = "PPBaseWebViewFragment";
    private static final String DISCONNECT_FRAG = "DISCONNECT_FRAG";
    protected WebView mWebview;
    private View mLoading;
    /**
     * setUrl resets this to true and a load error sets it to false, so a later onPageFinished does
     * not fade the page in over the disconnected screen.
     */
    protected boolean mLoadSuccess = true;
    /**
     * setUrl sets this flag, and only the next unpaused onPageFinished consumes it, by clearing
     * the history once.
     */
    private boolean mClearHistory = false;
    /**
     * This flag is read only in onCreateView, so it must be set before the view is created for the
     * video chrome client to be used.
     */
    public boolean isYoutubeVideo = false;

    /**
     * The container gets this id at runtime so the child fragment manager can place the
     * disconnected fragment into it.
     */
    private int mUniqueContainerId;

    public PPBaseWebViewFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_ppweb_view, container, false);

        mWebview = (WebView) v.findViewById(R.id.webview);
        mLoading = v.findViewById(R.id.loading);

        // Create unique ID for passing the view to child fragment manager on error
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mUniqueContainerId = View.generateViewId();
        } else {
            // View.generateViewId needs API 17. On older versions nextInt(90000) gives 0 to 89999,
            // so the id falls between 10000 and 99999.
            mUniqueContainerId = new Random().nextInt(90000) + 10000;
        }
        View container2 = v.findViewById(R.id.webview_container);
        container2.setId(mUniqueContainerId);

        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setDomStorageEnabled(true);

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mWebview.getSettings().setSavePassword(false);
        }
        // Returning true consumes every long press, so the web view's own long-press handling
        // never runs.
        mWebview.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        mWebview.setHorizontalScrollBarEnabled(false);

        mWebview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only the app's own pages load here, where their scripts can call the App bridge;
                // a link or redirect to another site opens in the browser.
                if (Uri.parse(getString(R.string.api_base_url)).getHost().equals(Uri.parse(url).getHost())) {
                    view.loadUrl(url);
                } else {
                    // A URL with no host, such as a mailto: link, also lands here, because getHost
                    // returns null and equals(null) is false.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                // Returning true tells the WebView that the app handled the navigation in both
                // branches.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // While the fragment is paused nothing is shown, and mClearHistory stays set until
                // a later finish arrives while the fragment is resumed.
                if(isPaused()) {
                    Log.i(TAG, "Webview finished loading but fragment is paused!");
                } else {
                    if (mLoadSuccess) {
                        Log.i(TAG, "Hiding spinner, showing webview");
                        App.crossfadeViews(mWebview, mLoading);
                    }

                    if (mClearHistory) {
                        Log.d(TAG, "clearing webview history");
                        mClearHistory = false;
                        // clearing history so back button doesn't take us to old web pages
                        mWebview.clearHistory();
                    }
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Errors that arrive while the fragment is paused are ignored completely: no
                // disconnected screen appears and mLoadSuccess keeps its value.
                if (!isPaused()) {
                    Log.e(TAG, "Error loading webview: " + description);
                    // The tag lets setUrl find and remove this screen later.
                    // commitAllowingStateLoss lets the commit go through even if the callback
                    // arrives after the state was saved.
                    getChildFragmentManager()
                            .beginTransaction()
                            .setCustomAnimations(R.anim.support_fade_in, R.anim.support_fade_out)
                            .replace(mUniqueContainerId, new PPDisconnectedFragment(),
                                    DISCONNECT_FRAG)
                            .commitAllowingStateLoss();
                    App.crossfadeViews(null, mLoading);
                    // Setting this to false stops the onPageFinished that follows this load from
                    // showing the failed page.
                    mLoadSuccess = false;
                }
            }
        });

        // The choice between the two chrome clients is made only once, here, per view creation.
        if(isYoutubeVideo) {
            mWebview.setWebChromeClient(new VideoWebChromeClient(getActivity(), mWebview));
        }
        else {
            mWebview.setWebChromeClient(new WebChromeClient());
        }

        Log.i(TAG, "Webview User Agent: " + mWebview.getSettings().getUserAgentString());
        return v;
    }

    /**
     * Initialize a webview connection using the given url
     *
     * @param javascriptInterface the object whose methods should be accessible from javascript
     * @param showMenu if set to false, the padding around the webview is removed
     */
    public WebView initWebview(String url, Object javascriptInterface, boolean showMenu) {
        Log.d(TAG, "initializing webview: " + url);
        // This returns null when called before onCreateView has found the web view.
        if (mWebview == null) {
            Log.e(TAG, "initWebView called before WebView was initialized");
            return null;
        }

        // With a null url, only the bridge is registered and nothing is loaded.
        if (url != null) {
            setUrl(url);
        }
        // lets the webview have access to methods in this fragment
        mWebview.addJavascriptInterface(javascriptInterface, "App");

        // The padding is removed from the web view's direct parent view.
        if (!showMenu) {
            ((View) mWebview.getParent()).setPadding(0,0,0,0);
        }
        return mWebview;
    }

    /**
     * Defaults showMenu to false.
     */
    public WebView initWebview(String url, Object javascriptInterface) {
        return initWebview(url, javascriptInterface, false);
    }

    /**
     * Updates the webview to load a different URL
     */
    public void setUrl(String url) {
        if (mWebview != null) {
            // Arming this flag means that after the new page finishes, the back button cannot
            // return to pages from earlier loads.
            mClearHistory = true;
            mLoadSuccess = true;

            // Any disconnected screen from a previous failure is removed before reloading, so it
            // does not cover the new page.
            Fragment disconnectFragment =
                    getChildFragmentManager().findFragmentByTag(DISCONNECT_FRAG);
            if (disconnectFragment != null) {
                //making sure the disconnect fragment is removed when webview reloads
                getChildFragmentManager()
                        .beginTransaction()
                        .remove(disconnectFragment)
                        .commitAllowingStateLoss();
            }

            Log.i(TAG, "Hiding webview, showing loading spinner");
            // The web view stays hidden until onPageFinished fades it in.
            mWebview.setVisibility(View.GONE);
            mLoading.setVisibility(View.VISIBLE);
            // The url must already have a query string, because the parameter is joined with &.
            // For example, .../page?id=5 becomes .../page?id=5&rnd=<uuid>, which gives every load
            // a distinct URL.
            mWebview.loadUrl(url + "&rnd=" + UUID.randomUUID().toString());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(mWebview != null) {
            // The web view's back and forward list is stored in the same bundle as the fragment's
            // own state.
            mWebview.saveState(outState);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState != null) {
            // This runs after onCreateView, so mWebview is already set and the subclass may
            // already have started a load.
            mWebview.restoreState(savedInstanceState);
        }
    }
}
