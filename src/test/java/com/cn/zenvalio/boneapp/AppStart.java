/*
 * Runs the whole app start under Robolectric as a single test. It starts the local test server,
 * launches LauncherActivity with the launcher intent and accepts the consent dialog. It then
 * follows the started intent into HomeFragment and waits for the model tree to arrive. Finally it
 * prints the tree as an indented outline and renders the home window into a PNG.
 */
package com.cn.zenvalio.boneapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.cn.zenvalio.boneapp.activity.LauncherActivity;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.model.Model3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The app's start in its host: the stand-in server, then LauncherActivity as the manifest
 * launches it, through the consent to the home screen. Prints the model list that it loaded and
 * saves the home screen to target/home.png. Run: mvn test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws IOException {
        TestServer.start();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
        // The consent dialog appears after the launcher's splash, so the main looper is run until
        // one is showing.
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog consent = ShadowDialog.getLatestDialog();
        consent.findViewById(R.id.button2).performClick();

        Intent next = shadowOf(launcher).getNextStartedActivity();
        // HomeFragment is an activity here, built from the very intent the launcher started so
        // that it gets the same extras.
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class, next).setup().get();
        TestServer.await(() -> !home.model3DS.isEmpty());
        for (Model3D root : home.model3DS) {
            print(root, "");
        }

        View screen = home.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; drawing into it relies on the native
        // graphics mode set on the class.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/home.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TestServer.stop();
    }

    /**
     * Prints a node, then its children two spaces deeper, adding the model path in brackets when
     * one is set. A root with one child holding a model prints two lines: the second is indented
     * and ends in its bracketed path.
     */
    private static void print(Model3D node, String indent) {
        System.out.println(indent + node.getName() + (node.getModel().isEmpty() ? "" : "  [" + node.getModel() + "]"));
        for (Model3D child : node.getChilds()) {
            print(child, indent + "  ");
        }
    }
}
