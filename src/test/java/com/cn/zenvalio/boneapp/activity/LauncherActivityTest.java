/*
 * Checks LauncherActivity's splash and consent flow under Robolectric. Each test goes through
 * launchPastSplash, which checks that the icon fades from alpha 0 to 255 over at least 2.5 seconds
 * of the looper's clock. Each test then looks at the consent dialog, the "privacy" flag in the
 * "trauson_sp" preferences and the activity started next.
 */
package com.cn.zenvalio.boneapp.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * Mode 0 is MODE_PRIVATE; the name and the "privacy" key must match what the launcher itself
     * reads and writes.
     */
    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("trauson_sp", 0);
    }

    /** Starts the launcher and lets the icon's fade run to its end, which takes 2.5 s. */
    private LauncherActivity launchPastSplash() {
        // Only create runs at first, so the icon's starting alpha of 0 can be checked before any
        // animation starts.
        ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).create();
        ImageView icon = controller.get().findViewById(R.id.icon);
        assertEquals(0, icon.getImageAlpha());
        long start = SystemClock.uptimeMillis();

        controller.start().resume().visible();
        // Idling the paused main looper advances its clock through every posted delay, which runs
        // the whole fade and whatever the launcher posts after it.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(255, icon.getImageAlpha());
        assertTrue(SystemClock.uptimeMillis() - start >= 2500);
        return controller.get();
    }

    @Test
    public void firstLaunchAsksConsentAndAgreeingStoresItAndOpensHome() {
        LauncherActivity activity = launchPastSplash();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // button2 is the agree button of the consent dialog; button1, used in the next test,
        // declines.
        dialog.findViewById(R.id.button2).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(prefs().getBoolean("privacy", false));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeFragment.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void decliningFinishesWithoutStoringConsent() {
        LauncherActivity activity = launchPastSplash();

        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();

        assertTrue(activity.isFinishing());
        assertFalse(prefs().getBoolean("privacy", false));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void laterLaunchSkipsTheDialog() {
        // commit writes synchronously, so the flag is stored before the launcher reads it.
        prefs().edit().putBoolean("privacy", true).commit();

        LauncherActivity activity = launchPastSplash();

        // Robolectric clears dialogs between tests, so null here means the launcher showed none.
        assertNull(ShadowDialog.getLatestDialog());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeFragment.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
