/*
 * Stand-in for Capacitor's BridgeActivity (Capacitor's Android library is not
 * served by any reachable registry): puts the WebView in the window, wraps it in
 * a Bridge and loads the start page from Capacitor's local origin.
 */
package com.getcapacitor;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;

public class BridgeActivity extends ComponentActivity {
    /** The origin Capacitor serves the bundled pages from. */
    private static final String START_URL = "https://localhost/";

    private Bridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setId(com.getcapacitor.android.R.id.webview);
        setContentView(webView);
        load();
    }

    protected void load() {
        bridge = new Bridge(findViewById(com.getcapacitor.android.R.id.webview));
        // Always this fixed URL here; Capacitor builds the start URL from its configured scheme
        // and hostname.
        bridge.getWebView().loadUrl(START_URL);
    }

    public Bridge getBridge() {
        return bridge;
    }
}
