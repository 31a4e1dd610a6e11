/*
 * Drives the image-viewer path end to end. The home screen loads the server's model tree, and a
 * leaf three levels down is opened through checkPermiss. The test then checks the ImgFragment
 * found under the "second" tag: its two-line caption, a pager with exactly one page whose image
 * ends up with a drawable, and a back button that empties the fragment back stack. The server is
 * started at the beginning and stopped at the end of the test.
 */
package com.cn.zenvalio.boneapp.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.adapter.ImageViewerAdapter;
import com.cn.zenvalio.boneapp.model.Model3D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgFragmentTest {

    @Test
    public void showsTheImageFromTheServerAndItsTextThenGoesBack() {
        TestServer.start();
        HomeFragment home = TestServer.homeWithStorage();
        TestServer.await(() -> home.model3DS.size() == 3);
        // The index path get(0), get(1), get(1) picks the leaf that the assertions expect to have
        // this caption and one image, so it depends on the order in which the served tree lists
        // its children.
        Model3D elbow = home.model3DS.get(0).getChilds().get(1).getChilds().get(1);

        home.checkPermiss(elbow);
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ImgFragment);
        View view = home.getSupportFragmentManager().findFragmentByTag("second").getView();

        assertEquals("Elbow joint\nlateral view", ((TextView) view.findViewById(R.id.message)).getText().toString());
        ViewPager2 pager = view.findViewById(R.id.viewPager);
        assertEquals(1, ((ImageViewerAdapter) pager.getAdapter()).getItemCount());
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        // The pager's child 0 is its internal RecyclerView. Waiting until its single child holds a
        // drawable shows that the image has loaded, not merely that the page was bound.
        TestServer.await(() -> pages.getChildCount() == 1 && ((ImageView) pages.getChildAt(0)).getDrawable() != null);

        view.findViewById(R.id.back).performClick();
        TestServer.await(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        TestServer.stop();
    }
}
