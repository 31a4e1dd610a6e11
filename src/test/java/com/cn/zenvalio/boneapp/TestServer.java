package com.cn.zenvalio.boneapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.URI;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the stand-in server at the address the tests give the app (server.url), and waits for
 * what the app does on other threads.
 */
public final class TestServer {
    public static final Path DATA = Path.of("stubs/server/data");
    private static StubServer server;

    public static void start() {
        start(DATA);
    }

    /** (Re)starts the stand-in on the given data folder; one already running there is used. */
    public static void start(Path data) {
        stop();
        try {
            server = new StubServer(URI.create(ApiClient.BASE_URL).getPort(), data);
            server.start();
        } catch (BindException e) {
            server = null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A rule that runs the stand-in on its own data around each test. */
    public static TestRule running() {
        return new ExternalResource() {
            @Override
            protected void before() {
                start();
            }

            @Override
            protected void after() {
                stop();
            }
        };
    }

    public static void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Home as the app starts it, with storage permission granted. */
    public static HomeFragment homeWithStorage() {
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return home;
    }

    /** Answers the activity's pending permission request as the system does, allowing or denying all of it. */
    public static void answerPermissions(Activity activity, boolean allow) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (allow) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The first TextView under root that shows the text (QMUI may add a zero-width space), or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().replace("\u200B", ""))) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
