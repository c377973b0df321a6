/*
 * Checks the shell that MainActivity builds around its Capacitor WebView: WebView settings, the
 * five JavaScript surfaces, a download-complete receiver that lasts as long as the activity, the
 * script run when a page finishes, the cashier's link handling, the clipboard, Back, and the
 * page-revision check on restart. Every test launches through Start.launch and reaches the WebView
 * through the bridge. Robolectric shadows play the user and the system and record what the shell
 * started, evaluated and reloaded. The restart test also runs a local HTTPS server with a
 * throwaway certificate.
 */
package shop.maris.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static WebView page(ActivityController<MainActivity> app) {
        // Goes through getBridge so it gets the WebView the bridge holds, the one the surfaces
        // were added to.
        return app.get().getBridge().getWebView();
    }

    @Test
    public void shellStartsWithItsSurfacesAndReceiver() throws Exception {
        ActivityController<MainActivity> app = Start.launch();
        WebView webView = app.get().findViewById(com.getcapacitor.android.R.id.webview);
        assertEquals(WebSettings.LOAD_NO_CACHE, webView.getSettings().getCacheMode());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" MarisNative/1.0"));
        for (String name : new String[] {"__marisBridge", "__marisCashier", "__marisShell",
                "__marisClipboard", "__marisUpdater"}) {
            // The surface name is the assertion message, so a failure names the missing surface.
            assertNotNull(name, Start.surface(app, name));
        }
        Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The same query runs before and after destroy: the receiver must be registered while the
        // activity lives and gone once it is destroyed.
        assertFalse(shadowOf(app.get().getApplication()).getReceiversForIntent(done).isEmpty());
        app.pause().stop().destroy();
        assertTrue(shadowOf(app.get().getApplication()).getReceiversForIntent(done).isEmpty());
    }

    @Test
    public void finishedPageLoadEvaluatesThePageScripts() throws Exception {
        ActivityController<MainActivity> app = Start.launch();
        ShadowWebView web = shadowOf(page(app));
        // Calls the WebViewClient installed by the bridge directly; its onPageFinished hands the
        // page to every registered WebViewListener, and one of those must evaluate a script
        // defining window.MarisNative.
        web.getWebViewClient().onPageFinished(page(app), "https://localhost/");
        assertTrue(web.getLastEvaluatedJavascript().contains("window.MarisNative = {"));
    }

    private static Intent openCashier(ActivityController<MainActivity> app, String payurl, String scheme) {
        ((MainActivity.CashierSurface) Start.surface(app, "__marisCashier")).openCashier(payurl, scheme);
        // getNextStartedActivity removes and returns the oldest started intent, or null when
        // openCashier started nothing, which is how refusals are asserted.
        return shadowOf(app.get()).getNextStartedActivity();
    }

    @Test
    public void cashierOpensDeepLinksAndAllowlistedPages() throws Exception {
        ActivityController<MainActivity> app = Start.launch();
        // The scheme has spaces on both sides; the started intent's data has none, so it is
        // trimmed.
        Intent scheme = openCashier(app, "https://qr.alipay.com/x", " alipays://platformapi/startapp?appId=1 ");
        assertEquals(Intent.ACTION_VIEW, scheme.getAction());
        assertEquals("alipays://platformapi/startapp?appId=1", scheme.getDataString());
        // With an empty scheme and a qr.alipay.com page, the expected link is the alipays startapp
        // form with saId=10000007 and the whole page URL Uri.encode'd as qrcode.
        assertEquals("alipays://platformapi/startapp?saId=10000007&qrcode="
                + Uri.encode("https://qr.alipay.com/bax1"),
                openCashier(app, "https://qr.alipay.com/bax1", "").getDataString());
        assertEquals("https://pay.brand-net.example/p?o=1",
                openCashier(app, "https://pay.brand-net.example/p?o=1", "").getDataString());
        // A host outside the allowed set starts nothing.
        assertNull(openCashier(app, "https://evil.example/p", ""));
        // Refused although a scheme is given: the page is http and its host only begins with
        // alipay.com.
        assertNull(openCashier(app, "http://alipay.com.evil.example/p", "weixin://pay"));
        // An empty page URL with a null scheme must start nothing and must not throw.
        assertNull(openCashier(app, "", null));
    }

    @Test
    public void shellReportsContractAndBuild() throws Exception {
        MainActivity.ShellIdentitySurface shell =
                (MainActivity.ShellIdentitySurface) Start.surface(Start.launch(), "__marisShell");
        assertEquals(1, shell.walletContract());
        assertEquals(3, shell.build());
    }

    @Test
    public void clipboardWritesTextAndRefusesNull() throws Exception {
        ActivityController<MainActivity> app = Start.launch();
        MainActivity.ClipboardSurface clipboard =
                (MainActivity.ClipboardSurface) Start.surface(app, "__marisClipboard");
        assertTrue(clipboard.write("5GrwvaEF"));
        ClipboardManager cm = (ClipboardManager) app.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("5GrwvaEF", cm.getPrimaryClip().getItemAt(0).getText().toString());
        // A null text is refused with false; whatever the clipboard held is not checked.
        assertFalse(clipboard.write(null));
    }

    @Test
    public void backGoesThroughHistoryThenKeepsTheActivity() throws Exception {
        ActivityController<MainActivity> app = Start.launch();
        // Two history entries make canGoBack true for the first Back.
        shadowOf(page(app)).pushEntryToHistory("https://localhost/");
        shadowOf(page(app)).pushEntryToHistory("https://localhost/wallet");
        app.get().onBackPressed();
        // The first Back steps back through the WebView's history exactly once.
        assertEquals(1, shadowOf(page(app)).getGoBackInvocations());
        app.get().onBackPressed();
        // With no history left, Back still leaves the activity running instead of finishing it.
        assertFalse(app.get().isFinishing());
    }

    /** Restarts the activity and answers the page-revision probe with {@code running}. */
    private static void restartWithPageAt(ActivityController<MainActivity> app, String running)
            throws Exception {
        ShadowWebView web = shadowOf(page(app));
        // Remembers the current callback object so the loop can tell when the shell evaluates a
        // new script after the restart.
        ValueCallback<String> before = web.getLastEvaluatedJavascriptCallback();
        // Runs the full stop-and-return cycle, ending in onResume, after which the revision probe
        // is expected.
        app.pause().stop().restart().start().resume();
        // Polls at most 200 times 25 ms, about 5 seconds, idling the main looper each time so work
        // posted back to it runs; it ends as soon as a new callback is recorded.
        for (int i = 0; i < 200 && web.getLastEvaluatedJavascriptCallback() == before; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(web.getLastEvaluatedJavascript().contains("maris-page-rev"));
        // The answer is a JSON-encoded value, as evaluateJavascript delivers results, so a string
        // revision arrives in quotes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(running);
    }

    @Test
    public void restartReloadsWhenTheServerHasAnotherRevision() throws Exception {
        File keys = new File(tmp.getRoot(), "localhost.p12");
        char[] pass = "changeit".toCharArray();
        // Runs the current JDK's keytool to make a one-day RSA key and self-signed certificate for
        // localhost, with a DNS SAN, in a PKCS12 file; its output is discarded.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "san=dns:localhost", "-validity", "1", "-storetype", "PKCS12",
                "-keystore", keys.getPath(), "-storepass", "changeit")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            store.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, pass);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store is the trust store, so clients using this context trust the self-signed
        // certificate.
        tmf.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

        // Port 0 lets the system pick a free port, read back through getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/v1/member/shell/version", exchange -> {
            byte[] body = "{\"pageRevision\":\"rev-2\"}".getBytes(StandardCharsets.UTF_8);
            // The length given is the exact body length, so the response is sent with a fixed
            // length, not chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SSLSocketFactory platform = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Replaces the process-wide default factory, so any HttpsURLConnection made afterwards
        // without its own factory trusts the test certificate; finally puts the old one back.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            ActivityController<MainActivity> app = Start.launch();
            // Puts the page on the server's origin; the reload counts below depend on the server
            // reporting rev-2.
            page(app).loadUrl("https://localhost:" + server.getAddress().getPort() + "/");
            restartWithPageAt(app, "\"rev-1\"");
            // The page reported rev-1 and the server reports rev-2, so the WebView is reloaded
            // once.
            assertEquals(1, shadowOf(page(app)).getReloadInvocations());
            restartWithPageAt(app, "\"rev-2\"");
            restartWithPageAt(app, "\"busy\"");
            // Still one: neither the matching rev-2 nor the answer busy led to another reload.
            assertEquals(1, shadowOf(page(app)).getReloadInvocations());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(platform);
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }
}
