/*
 * Hosts the member web app in a Capacitor WebView and exposes native helpers to the page as
 * JavaScript interfaces: a keychain, an Alipay cashier hand-off, the shell's identity, a clipboard
 * write and an APK self-updater. After every page load it injects the keychain shim and a
 * window.MarisNative.openCashier forwarder. When the app returns to the foreground it asks the
 * server for the current page revision off the UI thread and reloads the page if it differs and
 * the page is not busy. Updates flow from UpdateSurface.download through DownloadManager to a
 * completion broadcast whose id must match pendingId, then to the system installer through a
 * FileProvider URI; onResume retries the install once the install permission has been granted.
 */
package shop.maris.member;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    /** Appended to the WebView User-Agent to identify the native shell. */
    static final String NATIVE_UA_TOKEN = "MarisNative/1.0";

    /**
     * Hosts the {@code __marisCashier} hand-off may open outside the WebView
     * when no Alipay deep link could be resolved.
     */
    static final java.util.Set<String> CASHIER_HOSTS = new java.util.HashSet<>(
        java.util.Arrays.asList("qr.alipay.com", "render.alipay.com", "openapi.alipay.com",
                "pay.brand-net.example", "epay.brand-net.example", "pay.brand-shop.example",
                "epay.brand-shop.example"));

    /** The only hosts the APK self-update surface will download from. */
    static final java.util.Set<String> UPDATE_HOSTS = new java.util.HashSet<>(
        java.util.Arrays.asList("member.brand-net.example"));

    /**
     * The wallet-shell contract version reported to the page through
     * {@code __marisShell}. It is not the Android app version.
     */
    static final int WALLET_CONTRACT_VERSION = 1;

    /**
     * Created in onCreate and shared by BridgeSurface and the page-load listener, so both work
     * with the same instance.
     */
    private NativeKeychainBridge keychain;
    /**
     * Read by UpdateCompleteReceiver and onResume; it stays null until onCreate assigns it, and
     * both readers check for that.
     */
    private UpdateSurface updater;
    /**
     * Kept so onDestroy can unregister exactly the receiver registered here.
     */
    private BroadcastReceiver updateReceiver;

    // Pin the WebView to LOAD_NO_CACHE before the bridge loads the page, so
    // every load fetches fresh content.
    @Override
    protected void load() {
        // The null check lets the bridge load continue when the layout has no view with this id;
        // the cache mode is then simply left unchanged.
        android.webkit.WebView wv = findViewById(com.getcapacitor.android.R.id.webview);
        if (wv != null) {
            wv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        }
        super.load();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before the interfaces are added, because BridgeSurface wraps it and the
        // page-load listener calls install on it.
        keychain = new NativeKeychainBridge(this);

        WebView webView = getBridge().getWebView();
        // Each name passed here becomes a global in the page; the injected cashier script calls
        // __marisCashier by name, so renaming it breaks openCashier.
        webView.addJavascriptInterface(new BridgeSurface(keychain), "__marisBridge");
        // Hands the cashier redirect to an allowlisted ACTION_VIEW outside the WebView.
        webView.addJavascriptInterface(new CashierSurface(this), "__marisCashier");
        // Reports the shell build and wallet-contract version.
        webView.addJavascriptInterface(new ShellIdentitySurface(), "__marisShell");
        // Native system-clipboard write for the page.
        webView.addJavascriptInterface(new ClipboardSurface(this), "__marisClipboard");
        // The APK self-update surface: download, permission check and installer hand-off.
        webView.addJavascriptInterface(updater = new UpdateSurface(this), "__marisUpdater");
        // Registered after updater is assigned in the line above, so the receiver finds a non-null
        // updater.
        registerUpdateReceiver();
        // The token is appended to the existing User-Agent rather than replacing it, so the
        // default browser identification is kept.
        webView.getSettings().setUserAgentString(
                webView.getSettings().getUserAgentString() + " " + NATIVE_UA_TOKEN);

        // On every page load, install the keychain shim and the cashier forwarder.
        getBridge().addWebViewListener(new com.getcapacitor.WebViewListener() {
            @Override
            public void onPageLoaded(WebView view) {
                // Runs on every load because a navigation discards globals defined by injected
                // scripts; the keychain shim goes in first, then the cashier forwarder.
                keychain.install(view);
                // The script's result is ignored, so no callback is passed.
                view.evaluateJavascript(installCashierScript(), null);
            }
        });

        installBackNavigation();
    }

    /**
     * Registers the receiver that launches the installer once the update
     * download completes.
     */
    private void registerUpdateReceiver() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33, a receiver registered at runtime must declare an export flag; the
        // download-complete broadcast is sent by the system download service, not by this app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(updateReceiver = new UpdateCompleteReceiver(), filter,
                    Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(updateReceiver = new UpdateCompleteReceiver(), filter);
        }
    }

    /** Launches the install when the tracked update download completes. */
    final class UpdateCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops null intents and any other action delivered to this receiver.
            if (intent == null || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                return;
            }
            // -1 is the fallback when the broadcast carries no download id, and it can never equal
            // a real enqueue id.
            long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L);
            // Only the download this session enqueued is acted on; for example, with pendingId 42
            // a completion for id 41 is ignored, and before any enqueue pendingId is -1, so
            // nothing matches.
            if (updater == null || id == -1L || id != updater.pendingId) {
                return;
            }
            // installDownloaded checks the install permission itself and opens the settings page
            // instead of launching when the permission is missing.
            updater.installDownloaded();
        }
    }

    /** Back goes through the WebView history first. */
    private void installBackNavigation() {
        // The callback is enabled from the start, so it handles every back press for this
        // activity.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The bridge or its WebView can be missing during teardown, in which case the
                // press falls through to moving the task back.
                WebView webView = getBridge() == null ? null : getBridge().getWebView();
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                    return;
                }
                // Nothing to go back to: move the task to the background
                // rather than finishing the activity.
                moveTaskToBack(true);
            }
        });
    }

    /** Set while a foreground page-revision check is in flight. */
    private boolean pageCheckRunning = false;

    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart runs only when a stopped activity comes back, not on first launch, so the
        // revision check happens on each return to the foreground.
        refreshPageIfServerChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Best-effort auto-install for an already-downloaded update once the
        // install permission is granted.
        if (updater != null) {
            try {
                // Before API 26 there is no per-app install permission; installDownloadedIfReady
                // still declines when nothing newer is downloaded or the installer was already
                // launched.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O
                        || getPackageManager().canRequestPackageInstalls()) {
                    updater.installDownloadedIfReady();
                }
            } catch (Exception ignored) { /* best-effort */ }
        }
    }

    /**
     * Builds a probe URL from the page's origin, fetches the server revision on a worker thread,
     * and hands the result to applyPageRevision on the UI thread.
     */
    private void refreshPageIfServerChanged() {
        // Allows only one check at a time; applyPageRevision clears the flag on every path.
        if (pageCheckRunning) return;
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        if (webView == null) return;
        String current = webView.getUrl();
        android.net.Uri page = current == null ? null : android.net.Uri.parse(current);
        // Only HTTPS pages with a host are checked; a null URL, an http page or an address without
        // a host returns without starting a fetch.
        if (page == null || !"https".equalsIgnoreCase(page.getScheme()) || page.getHost() == null) return;
        final String probe = page.getScheme() + "://" + page.getHost()
                + (page.getPort() > 0 ? ":" + page.getPort() : "")
                + "/v1/member/shell/version";
        // Set before the thread starts, so another onRestart during the fetch returns early.
        pageCheckRunning = true;
        new Thread(() -> {
            String revision = null; // null = unknown -> never reload
            // A timeout, a non-200 response or bad JSON all leave revision null, which keeps the
            // page as it is.
            try { revision = fetchPageRevision(probe); } catch (Exception ignored) { /* unreachable -> keep page */ }
            final String finalRevision = revision;
            // WebView calls must run on the UI thread, so the result is posted back there.
            runOnUiThread(() -> applyPageRevision(finalRevision));
        }, "maris-page-rev").start();
    }

    private void applyPageRevision(final String revision) {
        WebView webView = getBridge() == null ? null : getBridge().getWebView();
        // An unknown revision, a finishing activity or a missing WebView ends the check without a
        // reload, and the flag is cleared so the next restart can check again.
        if (revision == null || revision.isEmpty() || isFinishing() || webView == null) {
            pageCheckRunning = false;
            return;
        }
        try {
            webView.evaluateJavascript(PAGE_REV_PROBE, result -> {
                try {
                    // The callback receives a JSON literal, such as the quoted string "r7", which
                    // is turned into r7 before comparing.
                    String running = unquoteJsString(result);
                    // Busy = the page reports work in flight: keep it. Match =
                    // current page. Otherwise reload.
                    if (!"busy".equals(running) && !revision.equals(running)) {
                        webView.reload();
                    }
                } finally {
                    // Cleared in finally so that an exception in the comparison or the reload
                    // cannot leave later checks blocked.
                    pageCheckRunning = false;
                }
            });
        } catch (Exception ignored) {
            // If evaluateJavascript throws, the callback never runs, so the flag is cleared here
            // instead.
            pageCheckRunning = false;
        }
    }

    /**
     * The script returns 'busy' when the page defines __marisPageBusy and it returns a truthy
     * value, otherwise the content of the maris-page-rev meta tag; a missing tag or any script
     * error returns an empty string.
     */
    private static final String PAGE_REV_PROBE =
            "(function(){try{if(window.__marisPageBusy&&window.__marisPageBusy())return 'busy';"
            + "var m=document.querySelector('meta[name=\"maris-page-rev\"]');"
            + "return m?String(m.getAttribute('content')||''):'';}catch(e){return '';}})()";

    /** evaluateJavascript returns a JSON literal (a string as a quoted token). */
    private static String unquoteJsString(String literal) {
        // A null result and the literal null both map to an empty string, which applyPageRevision
        // treats as a revision that differs from the server's.
        if (literal == null) return "";
        String s = literal.trim();
        if ("null".equals(s)) return "";
        // Only one surrounding pair of double quotes is removed; a result without quotes is
        // returned trimmed but otherwise unchanged.
        if (s.length() >= 2 && s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"') {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    /** Plain GET of the version endpoint, parsed for {@code pageRevision}. */
    private static String fetchPageRevision(String urlStr) throws Exception {
        java.net.HttpURLConnection conn =
                (java.net.HttpURLConnection) new java.net.URL(urlStr).openConnection();
        // Both timeouts are 4 seconds, so an unreachable server ends the worker thread after a few
        // seconds with no reload.
        conn.setConnectTimeout(4000);
        conn.setReadTimeout(4000);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("Cache-Control", "no-cache");
        try {
            // Any status other than 200 gives null, which the caller treats as an unknown
            // revision.
            if (conn.getResponseCode() != 200) return null;
            java.io.InputStream in = conn.getInputStream();
            java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
            byte[] tmp = new byte[2048];
            int n;
            while ((n = in.read(tmp)) != -1 && buf.size() < 16384) buf.write(tmp, 0, n);
            in.close();
            // A missing pageRevision field gives an empty string through optString.
            String rev = new org.json.JSONObject(buf.toString("UTF-8")).optString("pageRevision", "");
            // An empty revision becomes null, so a server reporting no revision never causes a
            // reload.
            return rev.isEmpty() ? null : rev;
        } finally {
            // Runs on every path, including the early non-200 return and a parse exception.
            conn.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // The catch covers the case where the receiver is not registered, which makes
        // unregisterReceiver throw.
        if (updateReceiver != null) {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception ignored) {
                // Not registered — nothing to do at teardown.
            }
            // Cleared so that a repeated teardown does not try to unregister the receiver again.
            updateReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Opens the Alipay cashier for the page's {@code window.MarisNative.openCashier}.
     *
     * Precedence: (1) {@code urlScheme} if it is already an Alipay deep link;
     * else (2) {@link #alipayQrDeepLink} built from an HTTPS Alipay
     * {@code payurl}; if no deep link resolves or it cannot be launched,
     * (3) the http(s) {@code payurl} itself, only on an allowlisted host.
     */
    public static final class CashierSurface {
        private final MainActivity activity;

        CashierSurface(MainActivity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void openCashier(String payurl, String urlScheme) {
            // Prefer the scheme carried alongside payurl.
            String deepLink = resolveAlipayScheme(urlScheme, payurl);
            // A deep link is tried first; when no installed app handles the scheme, startActivity
            // throws and control continues to the web fallback.
            if (deepLink != null) {
                try {
                    Intent cashier = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
                    // Needed because the call can come from outside normal activity flow; the
                    // intent opens in its own task.
                    cashier.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(cashier);
                    return;
                } catch (Exception ignored) {
                    // No handler for the deep link: fall through to the web redirect.
                }
            }
            // Only an http(s) URL whose host is on the cashier allowlist is opened.
            if (payurl == null || payurl.isEmpty()) {
                // An empty payurl means there is no web fallback, so the call ends without opening
                // anything.
                return;
            }
            Uri redirect = Uri.parse(payurl);
            String host = redirect.getHost();
            String scheme = redirect.getScheme();
            // A relative or schemeless string parses with no host or scheme and is dropped.
            if (host == null || scheme == null) {
                return;
            }
            boolean web = "https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme);
            // The host is lower-cased and matched exactly, so QR.ALIPAY.COM matches qr.alipay.com,
            // while a deeper subdomain such as x.qr.alipay.com does not.
            if (!web || !CASHIER_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
                return;
            }
            Intent cashier = new Intent(Intent.ACTION_VIEW, redirect);
            cashier.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Unlike the deep-link launch, this call is not wrapped in a try block, so a missing
            // browser handler raises an exception from the call.
            activity.startActivity(cashier);
        }

        /**
         * Builds the Alipay scan deep link for an HTTPS pay URL on
         * {@code alipay.com} or any {@code *.alipay.com} host; empty otherwise.
         */
        static String alipayQrDeepLink(String payurl) {
            if (payurl == null) {
                return "";
            }
            String trimmed = payurl.trim();
            if (!trimmed.toLowerCase(Locale.ROOT).startsWith("https://")) {
                return "";
            }
            Uri parsed;
            try {
                parsed = Uri.parse(trimmed);
            } catch (Exception e) {
                return "";
            }
            String host = parsed.getHost();
            if (host == null) {
                return "";
            }
            String lowerHost = host.toLowerCase(Locale.ROOT);
            // Matching ".alipay.com" including the dot means a host such as notalipay.com does not
            // match, while qr.alipay.com does.
            if (!(lowerHost.equals("alipay.com") || lowerHost.endsWith(".alipay.com"))) {
                return "";
            }
            return "alipays://platformapi/startapp?saId=10000007&qrcode="
                    + Uri.encode(trimmed);
        }

        /**
         * Prefers an {@code alipays://} / {@code alipay://} {@code urlScheme};
         * falls back to {@link #alipayQrDeepLink}; returns {@code null} when
         * neither yields a launchable scheme.
         */
        static String resolveAlipayScheme(String urlScheme, String payurl) {
            if (urlScheme != null) {
                String trimmed = urlScheme.trim();
                String lower = trimmed.toLowerCase(Locale.ROOT);
                if (lower.startsWith("alipays://") || lower.startsWith("alipay://")) {
                    return trimmed;
                }
            }
            String built = alipayQrDeepLink(payurl);
            // An empty result is turned into null, so openCashier skips the deep-link attempt and
            // goes straight to the web fallback.
            return built.isEmpty() ? null : built;
        }
    }

    /** Reports the shell's wallet-contract version and build number via {@code __marisShell}. */
    public static final class ShellIdentitySurface {
        @JavascriptInterface
        public int walletContract() {
            return WALLET_CONTRACT_VERSION;
        }

        /** The shell's running versionCode. */
        @JavascriptInterface
        public int build() {
            // This is the compiled BuildConfig constant, which is 3 in this build.
            return BuildConfig.VERSION_CODE;
        }
    }

    /** Write-only system-clipboard surface exposed as {@code __marisClipboard}. */
    public static final class ClipboardSurface {
        private final MainActivity activity;

        ClipboardSurface(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Write the given string to the system clipboard. Returns {@code true} on
         * success, {@code false} on a null value or any system-clipboard error.
         */
        @JavascriptInterface
        public boolean write(String text) {
            // A null value from the page is rejected before the clipboard service is looked up.
            if (text == null) {
                return false;
            }
            try {
                android.content.ClipboardManager cm = (android.content.ClipboardManager)
                    activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                // A missing clipboard service reports failure instead of throwing.
                if (cm == null) {
                    return false;
                }
                // The clip is stored as plain text with the label MARIS.
                cm.setPrimaryClip(
                    android.content.ClipData.newPlainText("MARIS", text));
                return true;
            } catch (Exception ignored) {
                // Copy is best-effort; never throw to the WebView.
                return false;
            }
        }
    }

    /**
     * Exposed as __marisBridge; each method passes its arguments straight to the shared
     * NativeKeychainBridge and returns its result unchanged.
     */
    public static final class BridgeSurface {
        private final NativeKeychainBridge impl;

        BridgeSurface(NativeKeychainBridge impl) {
            this.impl = impl;
        }

        @JavascriptInterface
        public String list() {
            return impl.list();
        }

        @JavascriptInterface
        public String get(String key) {
            return impl.get(key);
        }

        @JavascriptInterface
        public String set(String key, String json) {
            return impl.set(key, json);
        }

        @JavascriptInterface
        public String remove(String key) {
            return impl.remove(key);
        }

        // Device Keystore wrapping.
        @JavascriptInterface
        public String deviceKeyId() {
            return impl.deviceKeyId();
        }

        @JavascriptInterface
        public String wrap(String dataB64, String ivB64) throws Exception {
            // Declared to throw, so a failure from impl is not turned into a return value at this
            // level.
            return impl.wrap(dataB64, ivB64);
        }

        @JavascriptInterface
        public String unwrap(String blobB64, String ivB64) throws Exception {
            return impl.unwrap(blobB64, ivB64);
        }
    }

    /**
     * Defines {@code window.MarisNative.openCashier}, forwarding to
     * {@code __marisCashier}. Does nothing if {@code window.MarisNative}
     * already exists.
     */
    private static String installCashierScript() {
        // Only payload.payurl and payload.urlscheme are read, each turned into a string; a null
        // payload or a missing field becomes an empty string, so an empty urlscheme skips the
        // deep-link attempt and an empty payurl skips the web fallback.
        return "(function(){"
            + "if (window.MarisNative) return;"
            + "window.MarisNative = {"
            + "  openCashier: function(payload){"
            + "    try { __marisCashier.openCashier(String(payload && payload.payurl || ''), String(payload && payload.urlscheme || '')); }"
            + "    catch (e) { /* the page falls back to location.href */ }"
            + "  }"
            + "};"
            + "})();";
    }

    /**
     * The APK self-update surface — downloads the update APK in the background
     * via the system DownloadManager, then launches the system package
     * installer. Handed to the page through the {@code __marisUpdater}
     * JavascriptInterface; downloads are restricted to HTTPS on
     * {@link #UPDATE_HOSTS}.
     */
    public final class UpdateSurface {
        /**
         * The same activity that registers the completion receiver; it provides storage paths,
         * services and the package manager.
         */
        private final MainActivity activity;
        /** DownloadManager id of the in-flight/last APK fetch; completions for
         *  other ids are ignored by the completion receiver. */
        private long pendingId = -1L;
        /** Set once the installer has been launched, so a resume does not launch it again. */
        private boolean installerLaunched = false;

        /**
         * Created once per onCreate, so pendingId and installerLaunched start fresh for each
         * activity instance.
         */
        UpdateSurface(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Start a background download of the APK at {@code url}. Returns a JSON
         * status: {@code {"ok":true,"status":...}} on success
         * (started / already_running / downloaded) or {@code {"ok":false,
         * "error":...}} on rejection.
         */
        @JavascriptInterface
        public String download(String url) {
            final Uri uri;
            try {
                // A null url parses as an empty string, which has no scheme and is reported as
                // insecure.
                uri = Uri.parse(url == null ? "" : url);
            } catch (Exception e) {
                return "{\"ok\":false,\"error\":\"bad_url\"}";
            }
            // HTTPS + exact-host allowlist.
            if (!"https".equalsIgnoreCase(uri.getScheme())) {
                // Only HTTPS is accepted; http and any other scheme are rejected before the host
                // check.
                return "{\"ok\":false,\"error\":\"insecure\"}";
            }
            String host = uri.getHost();
            // The host must match exactly after lower-casing; the port is not part of the check.
            if (host == null || !UPDATE_HOSTS.contains(host.toLowerCase(Locale.ROOT))) {
                return "{\"ok\":false,\"error\":\"host_not_allowed\"}";
            }
            try {
                // Idempotent: a download already in flight is not restarted.
                if (pendingId != -1L && isDownloadActive(pendingId)) {
                    // A running, paused or pending download keeps its id, so repeated calls do not
                    // queue duplicates.
                    return "{\"ok\":true,\"status\":\"already_running\"}";
                }
                File dir = new File(activity.getExternalFilesDir(null), "updates");
                // The directory must exist before the file checks below and before DownloadManager
                // writes into it.
                if (!dir.exists() && !dir.mkdirs()) {
                    return "{\"ok\":false,\"error\":\"no_storage\"}";
                }
                // This name is repeated in setDestinationInExternalFilesDir and in downloadedFile;
                // all three must stay the same, or a finished download will not be found.
                File apk = new File(dir, "maris-member-update.apk");
                // Already downloaded and newer than this install: nothing to fetch.
                if (apk.exists() && isAheadOfInstalledBuild(apk)) {
                    // For example, with this build at versionCode 3, a file at versionCode 4 is
                    // reported as downloaded, while a file at 3 is deleted and fetched again.
                    return "{\"ok\":true,\"status\":\"downloaded\"}";
                }
                // Delete a stale artifact so the fresh fetch lands on the same path.
                if (apk.exists() && !apk.delete()) {
                    // A file that cannot be deleted blocks a new download, because the new file
                    // needs the same path.
                    return "{\"ok\":false,\"error\":\"stale_file\"}";
                }

                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setTitle("MARIS");
                request.setDescription("Downloading update");
                request.setMimeType("application/vnd.android.package-archive");
                request.setNotificationVisibility(
                        DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // App-specific storage (no runtime permission), served to the
                // installer via a FileProvider content:// Uri.
                request.setDestinationInExternalFilesDir(
                        activity, null, "updates/maris-member-update.apk");
                // The download service can be missing, and the code reports that to the page
                // instead of throwing.
                DownloadManager dm = (DownloadManager) activity.getSystemService(
                        android.content.Context.DOWNLOAD_SERVICE);
                if (dm == null) {
                    return "{\"ok\":false,\"error\":\"no_download_service\"}";
                }
                // The id is recorded so that UpdateCompleteReceiver can match the completion
                // broadcast; each new enqueue replaces the previous id.
                pendingId = dm.enqueue(request);
                return "{\"ok\":true,\"status\":\"started\",\"id\":" + pendingId + "}";
            } catch (Exception e) {
                // Any other failure is reported by its exception class name, for example
                // SecurityException.
                return "{\"ok\":false,\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
        }

        /**
         * Whether this app is permitted to install packages. On API 26+ the
         * per-app "install unknown apps" permission must be granted; earlier
         * APIs always return true.
         */
        @JavascriptInterface
        public boolean canInstall() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                return true;
            }
            // The result is read each time the method is called, so the page sees a newly granted
            // permission on its next call.
            return activity.getPackageManager().canRequestPackageInstalls();
        }

        /**
         * Open the system "install unknown apps" settings for this app.
         * Returns true if the settings page was launched; false below API 26
         * or on any failure.
         */
        @JavascriptInterface
        public boolean openInstallSettings() {
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                return false;
            }
            try {
                // The package: URI opens the settings page for this app only, not the list of all
                // apps.
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * Download state for the page. Returns
         * {@code {"ok":true,"status":"idle|downloading|downloaded|failed"}},
         * with a {@code "reason"} code while the download is still queued.
         */
        @JavascriptInterface
        public String status() {
            try {
                File apk = downloadedFile();
                // pendingId stays -1 until download() enqueues in this activity instance, so only
                // the file on disk can show an earlier download.
                if (pendingId == -1L) {
                    // No download this session — a previous session may have
                    // already fetched a newer APK.
                    if (apk != null && isAheadOfInstalledBuild(apk)) {
                        return "{\"ok\":true,\"status\":\"downloaded\"}";
                    }
                    return "{\"ok\":true,\"status\":\"idle\"}";
                }
                DownloadManager dm = (DownloadManager) activity.getSystemService(
                        android.content.Context.DOWNLOAD_SERVICE);
                if (dm == null) {
                    return "{\"ok\":true,\"status\":\"idle\"}";
                }
                try (android.database.Cursor c = dm.query(
                        new DownloadManager.Query().setFilterById(pendingId))) {
                    if (c == null) {
                        return "{\"ok\":true,\"status\":\"idle\"}";
                    }
                    // An id the download service no longer knows about leaves only the file on
                    // disk to decide the state.
                    if (!c.moveToFirst()) {
                        // Pruned from the queue — fall back to the file on disk.
                        if (apk != null && isAheadOfInstalledBuild(apk)) {
                            return "{\"ok\":true,\"status\":\"downloaded\"}";
                        }
                        return "{\"ok\":true,\"status\":\"idle\"}";
                    }
                    int status = c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_STATUS));
                    // SUCCESSFUL maps to downloaded, FAILED to failed, and pending, running or
                    // paused all map to downloading; a successful download is not checked against
                    // the installed versionCode the way the idle path checks it.
                    String state = status == DownloadManager.STATUS_SUCCESSFUL ? "downloaded"
                            : status == DownloadManager.STATUS_FAILED ? "failed" : "downloading";
                    // The reason column is included for every status read from the cursor, not
                    // only while the download is queued.
                    int reason = c.getInt(c.getColumnIndexOrThrow(
                            DownloadManager.COLUMN_REASON));
                    return "{\"ok\":true,\"status\":\"" + state + "\",\"reason\":" + reason + "}";
                }
            } catch (Exception e) {
                return "{\"ok\":false,\"error\":\"" + e.getClass().getSimpleName() + "\"}";
            }
        }

        /**
         * Hand the downloaded APK to the system installer. Returns:
         * <ul>
         *   <li>{@code "installed"} — installer launched.</li>
         *   <li>{@code "need_permission"} — the unknown-sources permission is
         *       missing; its settings page is opened.</li>
         *   <li>{@code "need_download"} — no downloaded APK to install.</li>
         *   <li>{@code "failed"} — installer launch failed.</li>
         * </ul>
         */
        @JavascriptInterface
        public String install() {
            // Nothing downloaded yet.
            if (downloadedFile() == null) {
                // This checks only that a non-empty file exists, not its versionCode.
                return "need_download";
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                // Opens the settings page and returns need_permission; the page has to call
                // install again once the permission is granted, or onResume installs the file
                // automatically.
                openInstallSettings();
                return "need_permission";
            }
            // installDownloaded repeats the permission check, which matters because the receiver
            // and onResume also call it directly.
            return installDownloaded() ? "installed" : "failed";
        }

        /** Launch the system installer for the downloaded APK. Returns true if the
         *  installer was launched; never throws. */
        boolean installDownloaded() {
            // Reached from install(), from the completion receiver and from
            // installDownloadedIfReady; each path ends at the same permission check and launch.
            File apk = downloadedFile();
            if (apk == null) {
                return false;
            }
            // Never launch the installer without the permission.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && !activity.getPackageManager().canRequestPackageInstalls()) {
                openInstallSettings();
                return false;
            }
            try {
                // The authority is the package name followed by .fileprovider, for example
                // shop.maris.member.fileprovider; getUriForFile throws when no matching
                // FileProvider covers this path, and that is caught below.
                Uri contentUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".fileprovider", apk);
                Intent install = new Intent(Intent.ACTION_VIEW);
                install.setDataAndType(contentUri, "application/vnd.android.package-archive");
                // Grants the installer read access to the content URI, which it could not open
                // otherwise.
                install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(install);
                // Set only after startActivity returns, so a failed launch lets a later resume try
                // again.
                installerLaunched = true;
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        /** The on-disk downloaded APK, or null if none exists or it is empty. */
        private File downloadedFile() {
            File apk = new File(new File(activity.getExternalFilesDir(null), "updates"),
                    "maris-member-update.apk");
            // A zero-length file, such as one created before any bytes arrived, counts as no
            // download.
            return (apk.exists() && apk.length() > 0) ? apk : null;
        }

        /**
         * Whether an on-disk APK is this app's package with a higher
         * versionCode than the running build. Any failure reads as false.
         */
        private boolean isAheadOfInstalledBuild(File apk) {
            try {
                PackageManager pm = activity.getPackageManager();
                // Returns null for a file that cannot be read as an APK, such as a partial
                // download.
                PackageInfo info = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
                if (info == null) {
                    return false;
                }
                if (!activity.getPackageName().equals(info.packageName)) {
                    // Rejects an APK with a different package name even when its versionCode is
                    // higher.
                    return false; // different package -> never an update of us
                }
                // From API 28, the long version code also includes the high version bits, which
                // the int field leaves out.
                long code = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                        ? info.getLongVersionCode() : info.versionCode;
                // The version must be strictly higher; an APK at the same versionCode as the
                // running build is not treated as an update.
                return code > BuildConfig.VERSION_CODE;
            } catch (Exception ignored) {
                return false;
            }
        }

        /**
         * Installs the downloaded APK if one exists, {@link #status} reports
         * it as downloaded and the installer has not been launched yet. Called
         * from the activity's {@code onResume}.
         */
        void installDownloadedIfReady() {
            // installerLaunched stops each resume from relaunching the installer after the first
            // launch succeeds.
            if (installerLaunched || downloadedFile() == null) {
                return;
            }
            // Relies on the exact text that status() produces; for example,
            // {"ok":true,"status":"downloaded","reason":0} continues, while downloading, failed or
            // idle returns.
            if (!status().contains("\"downloaded\"")) {
                return;
            }
            installDownloaded();
        }

        private boolean isDownloadActive(long id) {
            try {
                DownloadManager dm = (DownloadManager) activity.getSystemService(
                        android.content.Context.DOWNLOAD_SERVICE);
                if (dm == null) {
                    return false;
                }
                try (android.database.Cursor c = dm.query(
                        new DownloadManager.Query().setFilterById(id))) {
                    // A missing cursor or an id the service no longer knows reads as inactive, so
                    // download() goes on to enqueue a new fetch.
                    if (c == null || !c.moveToFirst()) {
                        return false;
                    }
                    int status = c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                    // Running, paused and pending count as active; successful and failed downloads
                    // do not, and any failure in the query also reads as inactive.
                    return status == DownloadManager.STATUS_RUNNING
                            || status == DownloadManager.STATUS_PAUSED
                            || status == DownloadManager.STATUS_PENDING;
                }
            } catch (Exception e) {
                return false;
            }
        }
    }
}
