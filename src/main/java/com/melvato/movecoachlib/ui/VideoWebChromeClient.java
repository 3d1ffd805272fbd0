package com.melvato.movecoachlib.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Chrome client for pages that play video. When the page asks for full screen, the video view is
 * laid over the whole activity and the WebView is hidden until the page leaves full screen.
 */
public class VideoWebChromeClient extends WebChromeClient {
    private Activity mActivity;
    private WebView mWebView;
    private View mCustomView;
    private CustomViewCallback mCustomViewCallback;

    public VideoWebChromeClient(Activity activity, WebView webView) {
        mActivity = activity;
        mWebView = webView;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one full-screen view at a time. A second request is turned down at once.
        if (mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        mCustomView = view;
        mCustomViewCallback = callback;

        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mWebView.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
        if (mCustomView == null) {
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        decor.removeView(mCustomView);
        mCustomView = null;
        mWebView.setVisibility(View.VISIBLE);

        mCustomViewCallback.onCustomViewHidden();
        mCustomViewCallback = null;
    }
}
