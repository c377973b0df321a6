/*
 * Stand-in for the resource ids of Capacitor's Android library (not served by
 * any reachable registry): the id of the bridge's WebView.
 */
package com.getcapacitor.android;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webview = 0x7f0a0001;
    }
}
