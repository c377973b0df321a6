/*
 * Stand-in for Capacitor's WebViewListener (Capacitor's Android library is not
 * served by any reachable registry): the hook the Bridge calls on WebView events.
 */
package com.getcapacitor;

import android.webkit.WebView;

/**
 * Only this hook here; Capacitor's also has onPageStarted and error hooks.
 */
public abstract class WebViewListener {
    /** Called when a page has finished loading. */
    public void onPageLoaded(WebView webView) {}
}
