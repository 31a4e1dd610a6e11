/*
 * Tests the home page's first tab. A TouchHighlightImage made in code must draw while pressed with
 * no image set. The banner, loaded from the server with three entries, either opens an entry's
 * model in ModelFragment or shows a model_empty toast.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.fragment.ModelFragment;
import com.cn.zenvalio.boneapp.model.ImageData;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.cn.zenvalio.boneapp.widgets.TouchHighlightImage;
import com.youth.banner.Banner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    @Rule
    public final TestRule server = TestServer.running();

    /** Clicks the banner's page at the given real position. */
    private static void clickEntry(Banner banner, int position) {
        // The banner's adapter position for real entry p is p + 1 here; for example entry 1 is
        // adapter page 2. The change is made without smooth scrolling so the page is reached at
        // once.
        banner.setCurrentItem(position + 1, false);
        RecyclerView pages = (RecyclerView) banner.getViewPager2().getChildAt(0);
        // The page has to be laid out before its view holder exists to be clicked.
        TestServer.await(() -> pages.findViewHolderForAdapterPosition(position + 1) != null);
        pages.findViewHolderForAdapterPosition(position + 1).itemView.performClick();
    }

    @Test
    public void aHighlightImageMadeInCodeWithNoImageYetDraws() {
        TouchHighlightImage image = new TouchHighlightImage(RuntimeEnvironment.getApplication());
        image.setPressed(true);
        // The test passes only if drawing while pressed, with no drawable set, throws nothing. A
        // 10 by 10 bitmap is enough to give draw a canvas.
        image.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void bannerEntriesOpenTheirModelOrShowThatItIsEmpty() {
        HomeFragment home = TestServer.homeWithStorage();
        Banner banner = home.findViewById(R.id.pager).findViewById(R.id.banner);
        TestServer.await(() -> banner.getRealCount() == 3 && home.model3DS.size() == 3);
        ImageData first = (ImageData) banner.getAdapter().getData(0);
        // Banner image URLs are built on ApiClient.MODELS_URL.
        assertEquals(ApiClient.MODELS_URL + "banner/1.png", first.getImgUrl());

        // Entry 1 has no model. Entry 0 opens 肱骨近端, whose model argument ends in
        // upper/shoulder/humerus.obj.
        clickEntry(banner, 1);
        assertNotNull(TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.model_empty)));

        clickEntry(banner, 0);
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ModelFragment);
        ModelFragment opened = (ModelFragment) home.getSupportFragmentManager().findFragmentByTag("second");
        assertEquals("肱骨近端", ((Model3D) opened.getArguments().getSerializable("data")).getName());
        assertTrue(opened.getArguments().getString("model").endsWith("upper/shoulder/humerus.obj"));
    }
}
