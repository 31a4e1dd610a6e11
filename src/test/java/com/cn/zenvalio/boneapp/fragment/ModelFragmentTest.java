/*
 * Checks that ModelFragment, opened on a model file written locally with the server stopped, shows
 * the model's name and lists nine part buttons in a fixed order. It also checks that the loading
 * view goes once the render surface is created by hand, and that clicking a part button toggles
 * it. The Model3D built here goes through checkPermiss to the fragment tagged "second". The
 * toggled part is read back from the system property native-lib.hidden.
 */
package com.cn.zenvalio.boneapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.adapter.BtnAdapter;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.cn.zenvalio.boneapp.utils.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ModelFragmentTest {

    @Test
    public void showsTheModelItsPartButtonsAndTogglesParts() throws Exception {
        // The server is stopped first, so the model can only come from the file written below
        // under FileUtils.getBasePath().
        TestServer.stop();
        HomeFragment home = TestServer.homeWithStorage();
        File file = new File(FileUtils.getBasePath(), "parts/all.obj");
        file.getParentFile().mkdirs();
        // One vertex line gives the file content, and the model's relative path "parts/all.obj"
        // points at the same place under the base path.
        Files.write(file.toPath(), "v 0 0 0".getBytes());
        Model3D model = new Model3D();
        model.setName("全部部件");
        model.setModel("parts/all.obj");
        // All nine part flags are set to 1 and nine buttons are expected. The expected order puts
        // ca_ before cti_ even though setCti runs first, so that order comes from the adapter, not
        // from these setters.
        model.setBo(1);
        model.setPfc(1);
        model.setPti(1);
        model.setTt(1);
        model.setPa(1);
        model.setSc(1);
        model.setCfc(1);
        model.setCti(1);
        model.setCa(1);

        home.checkPermiss(model);
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ModelFragment);
        View view = home.getSupportFragmentManager().findFragmentByTag("second").getView();

        assertEquals("全部部件", ((TextView) view.findViewById(R.id.title)).getText().toString());
        RecyclerView buttons = view.findViewById(R.id.recyclerView);
        BtnAdapter adapter = (BtnAdapter) buttons.getAdapter();
        String[] order = {"bo_", "pfc_", "pti_", "tt_", "pa_", "sc_", "cfc_", "ca_", "cti_"};
        assertEquals(order.length, adapter.getItemCount());
        for (int i = 0; i < order.length; i++) {
            assertEquals(order[i], adapter.getItem(i).type);
        }

        View loading = view.findViewById(R.id.load);
        // The loading view stays visible until surfaceCreated is delivered to the fake holder's
        // callbacks below.
        assertEquals(View.VISIBLE, loading.getVisibility());
        // the host's part: the surface comes and goes; frames run only when the clock is moved
        ShadowChoreographer.setPaused(true);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view.findViewById(R.id.assimp)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        TestServer.await(() -> loading.getVisibility() == View.GONE);
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        ShadowChoreographer.setPaused(false);
        // Unpausing and moving the main clock on by 20 ms lets frame callbacks posted while paused
        // run after the surface has been destroyed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

        // Position 1 is the "pfc_" button. The first click selects its image and sets the property
        // to "pfc_"; the second click deselects it and sets the property to an empty string.
        buttons.findViewHolderForAdapterPosition(1).itemView.performClick();
        // The holder is looked up again after each click rather than reused, because the row can
        // be rebound by the click.
        TestServer.await(() -> buttons.findViewHolderForAdapterPosition(1) != null);
        assertTrue(buttons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).isSelected());
        assertEquals("pfc_", System.getProperty("native-lib.hidden"));

        buttons.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestServer.await(() -> buttons.findViewHolderForAdapterPosition(1) != null);
        assertFalse(buttons.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img).isSelected());
        assertEquals("", System.getProperty("native-lib.hidden"));
    }
}
