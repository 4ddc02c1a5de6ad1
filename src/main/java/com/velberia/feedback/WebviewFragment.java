/*
 * Builds a WebView in code with JavaScript and DOM storage on, and loads the URL found under
 * EXTRA_URL in the arguments. Nothing loads when there are no arguments or no URL. Clicked links
 * stay inside the view, and each page title goes to a text view supplied from outside. The host
 * forwards Back to onKeyBack, and the view is destroyed along with the fragment's view.
 */
package com.velberia.feedback;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/**
 * Shows the page of the "url" argument; links open in the same view, and the page's title goes
 * to the title view.
 */
public class WebviewFragment extends Fragment {
    public static final String EXTRA_URL = "url";

    private WebView mWebView;
    private TextView mTitleView;

    /**
     * The field is read each time a title arrives, so this can be called before or after the view
     * exists. While it is null, titles are dropped.
     */
    public void setTitleView(TextView titleView) {
        mTitleView = titleView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = new WebView(getActivity());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading here and returning true keeps every link in this view instead of passing
                // it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (mTitleView != null) {
                    mTitleView.setText(title);
                }
            }
        });
        Bundle args = getArguments();
        String url = args == null ? null : args.getString(EXTRA_URL);
        if (url != null) {
            mWebView.loadUrl(url);
        }
        return mWebView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            mWebView.destroy();
            // After this, onKeyBack sees null and returns false, so it never touches a destroyed
            // view.
            mWebView = null;
        }
    }

    /**
     * Goes back a page when there is one; returns whether it did.
     */
    public boolean onKeyBack() {
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return false;
    }
}
