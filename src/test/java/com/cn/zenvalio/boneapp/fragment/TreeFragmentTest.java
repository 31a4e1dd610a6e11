/*
 * Exercises TreeFragment, the category tree opened from the home page's first category button. The
 * left list chooses which group the right tree shows, rows with children expand and collapse, and
 * leaves download, open, delete or show why they cannot open. Each test starts from a home with
 * storage permission and the first category open, with the server running through the rule. The
 * helpers find a row by its title text at any depth and read the resource id behind a row's left
 * icon, which reflects its state (download, delete, arraw, arraw2).
 */
package com.cn.zenvalio.boneapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.utils.FileUtils;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class TreeFragmentTest {
    /**
     * Reassigned when a test rebuilds the activity, so the helpers work on the current home.
     */
    private HomeFragment home;
    /**
     * Refreshed by openFirstCategory and again after returning from a pushed screen, because the
     * tree's view is recreated.
     */
    private View tree;

    @Rule
    public final TestRule server = TestServer.running();

    @Before
    public void openFirstCategoryWithStorage() {
        home = TestServer.homeWithStorage();
        openFirstCategory();
    }

    private void openFirstCategory() {
        // The three top-level categories must be loaded before button1 has anything to open.
        TestServer.await(() -> home.model3DS.size() == 3);
        home.findViewById(R.id.pager).findViewById(R.id.button1).performClick();
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof TreeFragment);
        tree = home.getSupportFragmentManager().findFragmentByTag("second").getView();
    }

    /** The tree's row, at any depth, whose title is the name. */
    private View row(String name) {
        TextView title = TestServer.findText(tree.findViewById(R.id.recyclerView), name);
        assertNotNull(name, title);
        // The title's grandparent is the row itself, whose child 1 is the nested list of its
        // children.
        return (View) title.getParent().getParent();
    }

    private static int icon(View row) {
        // Compares the resource id the drawable was created from, so state checks do not depend on
        // bitmap contents.
        return shadowOf(((ImageView) row.findViewById(R.id.iv_left)).getDrawable()).getCreatedFromResId();
    }

    private void assertToast(int text) {
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        assertNotNull(TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(text)));
        // Resetting makes the next assertToast wait for a new dialog instead of finding this one
        // again.
        ShadowDialog.reset();
    }

    @Test
    public void aLeafTappedBeforeStorageIsAllowedOpensOnceAllowed() {
        // a first run: Home started again without storage permission
        shadowOf(home.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Rebuilding the activity after denying storage repeats the first-run path, and request
        // code 103 is asserted as the request made at start.
        home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        assertEquals(103, shadowOf(home).getLastRequestedPermission().requestCode);
        // Each answerPermissions call answers with a denial, one before and one after the category
        // opens, so no row is touched while storage is allowed.
        TestServer.answerPermissions(home, false);
        openFirstCategory();
        TestServer.answerPermissions(home, false);
        View humerus = row("肱骨近端");
        humerus.findViewById(R.id.iv_left).performClick();
        // The download still completes without the permission, turning the left icon to delete.
        TestServer.await(() -> icon(humerus) == R.mipmap.delete);

        humerus.performClick();
        TestServer.answerPermissions(home, false);
        // Idling the main looper runs any posted navigation, so the TreeFragment check cannot pass
        // only because a transaction is still queued.
        shadowOf(Looper.getMainLooper()).idle();
        // A tap on the downloaded leaf followed by a denial keeps the tree. Only the later tap
        // answered with a grant opens ModelFragment.
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("second") instanceof TreeFragment);

        humerus.performClick();
        TestServer.answerPermissions(home, true);
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ModelFragment);
    }

    @Test
    public void aRowRecycledFromAParentToALeafWithNoChildListOpensTheLeaf() {
        // 锁骨 as a leaf whose child list was never set
        home.model3DS.get(0).getChilds().get(0).getChilds().get(2).setChilds(null);
        RecyclerView.Adapter rows = ((RecyclerView) tree.findViewById(R.id.recyclerView)).getAdapter();
        // One holder is bound first to position 1 (a row with children) and then to position 2.
        // This reproduces recycling: the click must still treat position 2 as a leaf and show
        // model_empty.
        RecyclerView.ViewHolder holder = rows.createViewHolder(new FrameLayout(home), 0);
        rows.bindViewHolder(holder, 1);
        rows.bindViewHolder(holder, 2);

        holder.itemView.performClick();
        assertToast(R.string.model_empty);
    }

    @Test
    public void leftListPicksWhichChildrenTheTreeShows() {
        RecyclerView left = tree.findViewById(R.id.list);
        // The first category has two groups. The first group starts selected in orange, and its
        // three rows include 肱骨近端.
        assertEquals(2, left.getAdapter().getItemCount());
        TextView first = (TextView) left.getChildAt(0);
        assertEquals("肩部", first.getText().toString());
        assertEquals(ContextCompat.getColor(home, R.color.orange), first.getCurrentTextColor());
        assertEquals(3, ((RecyclerView) tree.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        row("肱骨近端");

        left.getChildAt(1).performClick();
        // Waiting for a title from the second group confirms that the tree was rebound before the
        // selection states are checked.
        TestServer.await(() -> TestServer.findText(tree.findViewById(R.id.recyclerView), "尺骨") != null);

        assertTrue(left.getChildAt(1).isSelected());
        assertFalse(left.getChildAt(0).isSelected());
        row("肘关节示意图");
    }

    @Test
    public void rowsWithChildrenExpandAndCollapse() {
        View scapula = row("肩胛骨");
        View nested = ((android.view.ViewGroup) scapula).getChildAt(1);
        // The nested list starts GONE with the arraw icon, and each click flips both the list and
        // the icon together.
        assertEquals(View.GONE, nested.getVisibility());
        assertEquals(R.mipmap.arraw, icon(scapula));

        scapula.performClick();
        assertEquals(View.VISIBLE, nested.getVisibility());
        assertEquals(R.mipmap.arraw2, icon(scapula));

        scapula.performClick();
        assertEquals(View.GONE, nested.getVisibility());
        assertEquals(R.mipmap.arraw, icon(scapula));
    }

    @Test
    public void downloadThenOpenThenDelete() {
        View humerus = row("肱骨近端");
        assertEquals(R.mipmap.download, icon(humerus));
        humerus.performClick();
        // Before the model is downloaded, tapping the row only shows the download toast.
        assertToast(R.string.download);

        humerus.findViewById(R.id.iv_left).performClick();
        // A visible left icon marks the end of the download. After it, the progress text reads
        // "...100%" and the file exists under the base path.
        TestServer.await(() -> humerus.findViewById(R.id.iv_left).getVisibility() == View.VISIBLE);

        assertEquals(R.mipmap.delete, icon(humerus));
        assertEquals("...100%", ((TextView) humerus.findViewById(R.id.progress)).getText().toString());
        assertTrue(FileUtils.exist("upper/shoulder/humerus.obj"));
        humerus.performClick();
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ModelFragment);
        // Popping back recreates the tree's view, so tree is fetched again before the row is
        // looked up.
        home.getSupportFragmentManager().popBackStack();
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof TreeFragment);
        tree = home.getSupportFragmentManager().findFragmentByTag("second").getView();

        View again = row("肱骨近端");
        again.findViewById(R.id.iv_left).performClick();
        // The delete icon asks for confirmation. "YES" removes the file and the icon returns to
        // download.
        TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YES").performClick();
        assertFalse(new File(FileUtils.getBasePath(), "upper/shoulder/humerus.obj").exists());
        assertEquals(R.mipmap.download, icon(again));
    }

    @Test
    public void leavesShowWhyTheyCannotOpen() {
        row("锁骨").performClick();
        // This leaf has no model, so it shows model_empty without any download.
        assertToast(R.string.model_empty);

        // With the server stopped the download fails. A tap during the attempt shows the
        // downloading toast, and the row ends back at the download icon with no file.
        TestServer.stop();
        View humerus = row("肱骨近端");
        humerus.findViewById(R.id.iv_left).performClick();
        humerus.performClick();
        assertToast(R.string.downloading);
        TestServer.await(() -> humerus.findViewById(R.id.iv_left).getVisibility() == View.VISIBLE);
        assertEquals(R.mipmap.download, icon(humerus));
        assertFalse(FileUtils.exist("upper/shoulder/humerus.obj"));
    }

    @Test
    public void anImageLeafOpensTheImageViewer() {
        ((RecyclerView) tree.findViewById(R.id.list)).getChildAt(1).performClick();
        TestServer.await(() -> TestServer.findText(tree.findViewById(R.id.recyclerView), "肘关节示意图") != null);
        View elbow = row("肘关节示意图");
        // Image leaves show no left icon, and a tap opens ImgFragment instead of ModelFragment.
        assertEquals(View.GONE, elbow.findViewById(R.id.iv_left).getVisibility());

        elbow.performClick();

        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ImgFragment);
    }
}
