/*
 * Gives the tests one way in: launch resolves the package's launcher intent, loads the activity
 * class it names and runs it through Robolectric's full setup, and surface fetches an object the
 * shell added to its WebView. The start test does the same launch with the key store provider
 * installed, prints what started, then tears the activity down.
 */
package shop.maris.member;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import device.keystore.AndroidKeyStoreProvider;

import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as its users do: the launcher intent of the manifest, resolved
 * and launched by Robolectric, with the device's keystore stand-in installed.
 * Run by the README's start command; the tests launch through {@link #launch()}.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when no launcher activity is declared, and the
        // next line then throws NullPointerException.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<?> activity = Class.forName(launcher.getComponent().getClassName());
        // asSubclass throws ClassCastException if the launcher activity is not a MainActivity;
        // setup runs create, start, postCreate, resume and visible, and the unchecked cast narrows
        // the wildcard type buildActivity returns.
        return (ActivityController<MainActivity>) Robolectric.buildActivity(
                activity.asSubclass(MainActivity.class), launcher).setup();
    }

    /** The JavaScript surface that the launched shell added to its WebView under {@code name}. */
    static Object surface(ActivityController<MainActivity> app, String name) {
        // The shadow keeps every object passed to addJavascriptInterface by name and gives null
        // for an unknown one.
        return shadowOf(app.get().getBridge().getWebView()).getJavascriptInterface(name);
    }

    @Test
    public void start() throws Exception {
        Security.addProvider(new AndroidKeyStoreProvider());
        try {
            ActivityController<MainActivity> app = launch();
            WebView page = app.get().getBridge().getWebView();
            assertNotNull(page);
            System.out.println("Started " + app.get().getComponentName().flattenToShortString()
                    + " (" + app.get().getTitle() + ") showing " + page.getUrl()
                    + " as " + page.getSettings().getUserAgentString());
            // Tearing down through destroy lets the shell release what it registered for the
            // activity's life.
            app.pause().stop().destroy();
        } finally {
            // In finally, so a failed launch still removes the provider before other tests run.
            Security.removeProvider("AndroidKeyStore");
        }
    }
}
