/*
 * Stand-in for Capacitor's Bridge (Capacitor's Android library is not served by
 * any reachable registry): holds the app's WebView and tells its listeners when
 * a page has loaded.
 */
package com.getcapacitor;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

public class Bridge {
    private final WebView webView;
    private final List<WebViewListener> listeners = new ArrayList<>();

    Bridge(WebView webView) {
        this.webView = webView;
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // This client serves no requests; Capacitor's BridgeWebViewClient answers the local origin
        // from the bundled web assets.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                for (WebViewListener listener : listeners) {
                    listener.onPageLoaded(view);
                }
            }
        });
    }

    public WebView getWebView() {
        return webView;
    }

    public void addWebViewListener(WebViewListener listener) {
        listeners.add(listener);
    }
}
