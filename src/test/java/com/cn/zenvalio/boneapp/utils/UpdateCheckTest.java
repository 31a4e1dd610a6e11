/*
 * Tests the update check that HomeFragment runs at start. The server's update XML is read: 3.0
 * brings a dialog titled 软件更新, and 2.81 brings none. Pressing 更新 either downloads the APK and
 * starts its install through a content URI, or opens a web page when a web element is given.
 * Without storage permission the check waits until request 103 is answered. The server's default
 * data is used unless serveUpdate writes its own update file into a temporary folder and starts
 * the server there.
 */
package com.cn.zenvalio.boneapp.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;

import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public final TestRule server = TestServer.running();
    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void runTheCheckAtOnce() {
        // the check's background task runs at once, so that its end is known
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /** Serves an update XML of the given number and extra elements, besides no model list. */
    private void serveUpdate(String number, String extra) throws Exception {
        Path xml = data.getRoot().toPath().resolve("models/vendor-update.xml");
        Files.createDirectories(xml.getParent());
        // The {base} prefix is filled in from the server. In the web test, {base}models/app/ ends
        // up as ApiClient.MODELS_URL + "app/".
        Files.writeString(xml, "<update><android><name>bone.apk</name><number>" + number
                + "</number><url>{base}models/app/bone-2.90.apk</url>" + extra + "</android></update>");
        TestServer.start(data.getRoot().toPath());
    }

    private static HomeFragment startHome(boolean withPermission) {
        if (withPermission) {
            // Only WRITE_EXTERNAL_STORAGE is granted here. Without it the activity asks with
            // request code 103 and holds the check back.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        TestServer.await(() -> true);
        return home;
    }

    private static void clickUpdate(Dialog dialog) {
        assertNotNull(TestServer.findText(dialog.getWindow().getDecorView(), "软件更新"));
        TestServer.findText(dialog.getWindow().getDecorView(), "更新").performClick();
    }

    @Test
    public void aNewerVersionDownloadsTheApkAndStartsItsInstall() throws Exception {
        HomeFragment home = startHome(true);

        clickUpdate(ShadowDialog.getLatestDialog());
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it polls, since
        // getNextStartedActivity removes it from the queue on the first call that finds it.
        TestServer.await(() -> (install[0] = shadowOf(home).getNextStartedActivity()) != null);

        File apk = new File(FileUtils.getBasePath(), "download/bone-2.90.apk");
        // The file saved under download/ must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(TestServer.DATA.resolve("models/app/bone-2.90.apk")), Files.readAllBytes(apk.toPath()));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertEquals("content", install[0].getData().getScheme());
        // The install URI uses the app's own FileProvider authority, the package name plus
        // ".fileprovider".
        assertEquals(home.getPackageName() + ".fileprovider", install[0].getData().getAuthority());
    }

    @Test
    public void withWebTheUpdateOpensThePage() throws Exception {
        // With a web element, clicking 更新 opens that page instead of downloading.
        serveUpdate("3.0", "<web>{base}models/app/</web>");
        HomeFragment home = startHome(true);

        clickUpdate(ShadowDialog.getLatestDialog());

        Intent web = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse(ApiClient.MODELS_URL + "app/"), web.getData());
    }

    @Test
    public void anEmptyUpdateOrWebStillOffersTheUpdate() throws Exception {
        // Empty update and web elements inside the android element do not stop the dialog from
        // appearing.
        serveUpdate("3.0", "<update></update><web></web>");
        startHome(true);

        assertNotNull(TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "软件更新"));
    }

    @Test
    public void aVersionNotNewerBringsNoDialog() throws Exception {
        // Version number 2.81 is expected to bring no dialog.
        serveUpdate("2.81", "");
        startHome(true);

        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withoutPermissionTheCheckWaitsForRequest103() {
        HomeFragment home = startHome(false);
        assertEquals(103, shadowOf(home).getLastRequestedPermission().requestCode);
        assertNull(ShadowDialog.getLatestDialog());

        TestServer.answerPermissions(home, true);
        // After the grant the check runs and its dialog appears.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "软件更新"));
    }
}
