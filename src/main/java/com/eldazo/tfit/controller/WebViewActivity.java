/*
 * Sets up a WebView with JavaScript, DOM storage and a Java bridge, then loads the url extra once
 * mapped to a full URL; back walks the page history before leaving.
 */
package com.eldazo.tfit.controller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import web.bridge.WebBridge;

import com.eldazo.tifit.R;

/**
 * Shows the "url" extra: an asset path, a web address, or downloaded content on the device.
 */
public class WebViewActivity extends Activity {

    public WebView webView = null;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_main);

        webView = (WebView) findViewById(R.id.webview);
        // A plain WebViewClient keeps link navigation inside this view rather than handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        settings.setAllowContentAccess(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        // Fixed at 100 so the system font size does not rescale pages.
        settings.setTextZoom(100);
        // Pages reach the bridge as window.htmlEventHandler; the Handler binds to the main thread,
        // where onCreate runs.
        webView.addJavascriptInterface(new WebBridge(this, this, new Handler(), webView), "htmlEventHandler");

        String url = getIntent().getStringExtra("url");
        if (url.startsWith("/")) {
            url = "file://" + url; // downloaded content on the device
        } else if (url.indexOf("://") == -1) {
            url = "file:///android_asset/" + url;
        }
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the previous page while history exists; only then does the activity close.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
