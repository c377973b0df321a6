/*
 * Drives the updater the shell adds to its WebView under __marisUpdater. download accepts only an
 * https URL on an allowed host and queues a DownloadManager request into the app's external files
 * directory; status maps that request's state to idle, downloading, downloaded or failed. install
 * needs the APK on disk, then the install permission, and then starts the installer with a content
 * URI. A completed-download broadcast and a later launch also start the installer. The shadow
 * package manager sets the permission, and landNewerApk copies a prepared APK into place, so no
 * real download happens.
 */
package shop.maris.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private static final String UPDATE_URL = "https://member.brand-net.example/app/maris-member.apk";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    private static void permitInstalls(boolean permitted) {
        // Sets what canRequestPackageInstalls reports; each test calls it before launching.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setCanRequestPackageInstalls(permitted);
    }

    private static MainActivity.UpdateSurface updater(ActivityController<MainActivity> app) {
        return (MainActivity.UpdateSurface) Start.surface(app, "__marisUpdater");
    }

    /** Plays the DownloadManager: a newer build of this package lands on the update path. */
    private static void landNewerApk() throws Exception {
        // Must be the same file the download request targets, under the external files directory,
        // for status, install and the content URI to find it.
        File apk = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "updates/maris-member-update.apk");
        // The updates folder may not exist yet; the mkdirs result is not checked, and a failed
        // copy throws instead.
        apk.getParentFile().mkdirs();
        // The path is relative to the working directory; REPLACE_EXISTING lets later tests copy
        // over an APK left by earlier ones.
        Files.copy(new File("target/res/update.apk").toPath(), apk.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    private static String status(MainActivity.UpdateSurface updater) throws Exception {
        // status answers a JSON object; getString throws JSONException if its status field is
        // missing.
        return new JSONObject(updater.status()).getString("status");
    }

    @Test
    public void downloadTakesOnlyAllowlistedHttpsAndReportsItsState() throws Exception {
        permitInstalls(false);
        ActivityController<MainActivity> app = Start.launch();
        MainActivity.UpdateSurface updater = updater(app);
        // A plain-http URL is refused as insecure even though its host is allowed.
        assertEquals("{\"ok\":false,\"error\":\"insecure\"}",
                updater.download("http://member.brand-net.example/app/maris-member.apk"));
        // Refused although the host begins with the allowed host name.
        assertEquals("{\"ok\":false,\"error\":\"host_not_allowed\"}",
                updater.download("https://member.brand-net.example.evil.example/maris-member.apk"));
        // Refused downloads leave the updater idle.
        assertEquals("idle", status(updater));

        JSONObject started = new JSONObject(updater.download(UPDATE_URL));
        assertEquals("started", started.getString("status"));
        DownloadManager dm = (DownloadManager) app.get().getSystemService(Context.DOWNLOAD_SERVICE);
        // The id in the reply is the DownloadManager id; the shadow looks the queued request up by
        // it.
        DownloadManager.Request request = shadowOf(dm).getRequest(started.getLong("id"));
        assertEquals(UPDATE_URL, shadowOf(request).getUri().toString());
        assertEquals(new File(app.get().getExternalFilesDir(null), "updates/maris-member-update.apk"),
                new File(shadowOf(request).getDestination().getPath()));

        // Setting the shadow request's state drives both status() and what a repeated download
        // answers.
        shadowOf(request).setStatus(DownloadManager.STATUS_RUNNING);
        // While the request runs, another download queues nothing new and answers already_running.
        assertEquals("{\"ok\":true,\"status\":\"already_running\"}", updater.download(UPDATE_URL));
        assertEquals("downloading", status(updater));
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("downloaded", status(updater));
        shadowOf(request).setStatus(DownloadManager.STATUS_FAILED);
        assertEquals("failed", status(updater));
    }

    @Test
    public void installNeedsTheApkThenThePermissionThenHandsAContentUriToTheInstaller() throws Exception {
        permitInstalls(false);
        ActivityController<MainActivity> app = Start.launch();
        MainActivity.UpdateSurface updater = updater(app);
        // Before any APK is on disk, install answers need_download and starts nothing.
        assertEquals("need_download", updater.install());

        landNewerApk();
        // With the APK present but installs not permitted, install answers need_permission and
        // opens the unknown-sources settings for this package.
        assertEquals("need_permission", updater.install());
        Intent settings = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:shop.maris.member", settings.getDataString());

        permitInstalls(true);
        assertEquals("installed", updater.install());
        Intent installer = shadowOf(app.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        // The content URI comes from FileProvider.getUriForFile with authority
        // shop.maris.member.fileprovider, mapping the update file to a root name plus its relative
        // path.
        assertEquals("content://shop.maris.member.fileprovider/updates/maris-member-update.apk",
                installer.getDataString());
        assertEquals(APK_MIME, installer.getType());
    }

    @Test
    public void completedDownloadAndResumeStartTheInstaller() throws Exception {
        permitInstalls(true);
        ActivityController<MainActivity> app = Start.launch();
        // A download is queued first so its id is known; the APK is then landed as if that
        // download had finished.
        long id = new JSONObject(updater(app).download(UPDATE_URL)).getLong("id");
        landNewerApk();

        // id + 1 names another download, so the broadcast must not start the installer.
        app.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        // Idling the main looper delivers the broadcast before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app.get()).getNextStartedActivity());
        app.get().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APK_MIME, shadowOf(app.get()).getNextStartedActivity().getType());

        // A new start finds the downloaded newer build and installs it on resume.
        ActivityController<MainActivity> next = Start.launch();
        // The APK landed earlier is still on disk, so the new activity starts the installer during
        // its first resume.
        assertEquals(APK_MIME, shadowOf(next.get()).getNextStartedActivity().getType());
        // The user declines the installer and comes back: it is not launched again.
        next.pause().resume();
        assertNull(shadowOf(next.get()).getNextStartedActivity());
    }
}
