/*
 * Tests HomeFragment, the app's home activity, against the local test server. It covers loading
 * the model tree and falling back to the cached copy, pull-to-refresh, the tab bar and the back
 * button's exit prompt. It also covers permission handling and opening a model, which downloads
 * it, reuses a saved copy or shows an image. A rule starts the server on its default data before
 * each test and stops it after; tests needing an empty server restart it on a temporary folder.
 * launchHome waits until the loading view is gone before any check.
 */
package com.cn.zenvalio.boneapp.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertArrayEquals;

import android.app.Dialog;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.cn.zenvalio.boneapp.utils.FileUtils;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUIViewPager;

import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    /**
     * A one-node model tree in the JSON form that home stores under "data" in the default
     * preferences; loading it gives a single root named 缓存.
     */
    private static final String CACHED = "[{\"id\":9,\"name\":\"缓存\",\"childs\":[]}]";
    @Rule
    public final TestRule server = TestServer.running();
    /**
     * An empty folder, so a server restarted on it has no files to answer with.
     */
    @Rule
    public TemporaryFolder emptyData = new TemporaryFolder();

    private static HomeFragment launchHome() {
        return loaded(Robolectric.buildActivity(HomeFragment.class).setup().get());
    }

    /** Waits until home's list request has ended. */
    private static HomeFragment loaded(HomeFragment home) {
        // emptyView is private, so it is read by reflection; it goes GONE when the list request
        // ends, whether the request succeeded or not.
        View loading = ReflectionHelpers.getField(home, "emptyView");
        TestServer.await(() -> loading.getVisibility() == View.GONE);
        return home;
    }

    private static void cache(String json) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("data", json).commit();
    }

    @Test
    public void modelListFromTheServerFillsAndIsCached() {
        HomeFragment home = launchHome();

        // The default data folder holds three roots; the first one's first grandchild is the
        // humerus node used by the download tests.
        assertEquals(3, home.model3DS.size());
        assertEquals("上肢", home.model3DS.get(0).getName());
        assertEquals("肱骨近端", home.model3DS.get(0).getChilds().get(0).getChilds().get(0).getName());
        // A successful load is cached, which the cache fallback tests rely on.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(home).getString("data", "").contains("肱骨近端"));
    }

    @Test
    public void anotherCodeOrNoServerLoadsTheCache() throws Exception {
        cache(CACHED);
        // An empty data folder makes the server answer the list request without the expected data,
        // so the cached tree is shown.
        TestServer.start(emptyData.getRoot().toPath());
        assertEquals("缓存", launchHome().model3DS.get(0).getName());

        // With no server at all, the request fails to connect and the cache is loaded again.
        TestServer.stop();
        HomeFragment home = launchHome();
        assertEquals(1, home.model3DS.size());
        assertEquals("缓存", home.model3DS.get(0).getName());

        // an HTTP error, which has no body
        HttpServer failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), URI.create(ApiClient.BASE_URL).getPort()), 0);
        failing.createContext("/", exchange -> {
            // Length -1 sends status 500 with an empty body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            assertEquals("缓存", launchHome().model3DS.get(0).getName());
        } finally {
            // Stopping in finally frees the port that the next test's server binds to.
            failing.stop(0);
        }
    }

    @Test
    public void aPermissionRequestEndedWithNoAnswerOpensNothing() {
        // home's own request 103 is still open, so the next ones end at once with no results
        HomeFragment home = launchHome();
        home.checkPermiss(home.model3DS.get(0).getChilds().get(0).getChilds().get(0));
        // A condition that always holds runs the main looper just once, letting posted work
        // finish.
        TestServer.await(() -> true);
        assertEquals(null, opened(home));

        // The tab's button1 still opens the tree page, so only the permission path was blocked.
        home.findViewById(R.id.pager).findViewById(R.id.button1).performClick();
        TestServer.await(() -> true);
        assertTrue(opened(home) instanceof TreeFragment);
    }

    @Test
    public void pullDownRefreshReloadsAndEnds() {
        // Starting on the empty folder gives an empty list first, so the effect of the refresh can
        // be seen.
        TestServer.start(emptyData.getRoot().toPath());
        HomeFragment home = launchHome();
        assertTrue(home.model3DS.isEmpty());

        TestServer.start();
        BGARefreshLayout refresh = home.findViewById(R.id.rl_modulename_refresh);
        refresh.beginRefreshing();

        TestServer.await(() -> home.model3DS.size() == 3);
        // IDLE shows that the refresh header closed once the load ended.
        assertEquals("IDLE", ReflectionHelpers.getField(refresh, "mCurrentRefreshStatus").toString());

        // without the server the cached list replaces the shown one
        TestServer.stop();
        refresh.beginRefreshing();
        TestServer.await(() -> "IDLE".equals(ReflectionHelpers.getField(refresh, "mCurrentRefreshStatus").toString()));
        // Three remains because the successful refresh above cached the full list.
        assertEquals(3, home.model3DS.size());
    }

    @Test
    public void tabButtonsShowTheirPageAndColourTheirLabel() {
        HomeFragment home = launchHome();
        QMUIViewPager pager = home.findViewById(R.id.pager);
        View bar = (View) home.findViewById(R.id.button0).getParent();
        // The array is indexed by page: page 0 is button2 and page 3 is button1, so clicking
        // buttons[page] should select that page.
        int[] buttons = {R.id.button2, R.id.button3, R.id.button4, R.id.button1};
        int black = ContextCompat.getColor(home, R.color.qmui_config_color_black);
        int gray = ContextCompat.getColor(home, R.color.qmui_config_color_gray_5);

        // Ending on page 0 leaves the first page shown for the banner check below.
        for (int page : new int[]{1, 2, 3, 0}) {
            bar.findViewById(buttons[page]).performClick();

            assertEquals(page, pager.getCurrentItem());
            for (int i = 0; i < buttons.length; i++) {
                // Only the selected tab's label is black; every other label is gray_5.
                assertEquals(i == page ? black : gray, ((TextView) bar.findViewById(buttons[i])).getCurrentTextColor());
            }
        }
        assertNotNull(pager.findViewById(R.id.banner));
    }

    @Test
    public void button0PopsAnOpenPageElseAsksToExit() {
        HomeFragment home = launchHomeWithStorage();
        home.findViewById(R.id.pager).findViewById(R.id.button1).performClick();
        // The opened page is added under the tag "second".
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof TreeFragment);

        home.findViewById(R.id.button0).performClick();
        // With a page open, button0 pops it and shows no dialog.
        TestServer.await(() -> home.getSupportFragmentManager().getBackStackEntryCount() == 0);
        assertEquals(null, ShadowDialog.getLatestDialog());

        home.findViewById(R.id.button0).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertNotNull(TestServer.findText(ask.getWindow().getDecorView(), home.getString(R.string.exit)));
        // NO closes the prompt and keeps home running; YES, below, finishes it.
        TestServer.findText(ask.getWindow().getDecorView(), "NO").performClick();
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());

        home.findViewById(R.id.button0).performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        TestServer.findText(again.getWindow().getDecorView(), "YES").performClick();
        assertTrue(home.isFinishing());
    }

    /** Home, its list loaded, with storage permission granted. */
    private static HomeFragment launchHomeWithStorage() {
        return loaded(TestServer.homeWithStorage());
    }

    /**
     * A node carrying only names and a model path, for paths the server data may not contain.
     */
    private static Model3D leaf(String model) {
        Model3D leaf = new Model3D();
        leaf.setName("测试");
        leaf.setEname("Test");
        leaf.setModel(model);
        return leaf;
    }

    private static Fragment opened(HomeFragment home) {
        return home.getSupportFragmentManager().findFragmentByTag("second");
    }

    /**
     * The toast is looked for by its text among the latest dialog's views.
     */
    private static void assertToast(HomeFragment home, int text) {
        assertNotNull(TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(text)));
    }

    @Test
    public void aModelNotOnDiskDownloadsWithProgressThenOpens() throws Exception {
        HomeFragment home = launchHomeWithStorage();
        Model3D humerus = home.model3DS.get(0).getChilds().get(0).getChilds().get(0);

        // The file is not on disk yet, so opening the node downloads it first.
        home.checkPermiss(humerus);

        TestServer.await(() -> opened(home) instanceof ModelFragment);
        File saved = new File(FileUtils.getBasePath(), "upper/shoulder/humerus.obj");
        // The model page gets the saved file's absolute path, and its bytes equal the server's
        // copy.
        assertEquals(saved.getAbsolutePath(), opened(home).getArguments().getString("model"));
        assertArrayEquals(Files.readAllBytes(TestServer.DATA.resolve("models/upper/shoulder/humerus.obj")), Files.readAllBytes(saved.toPath()));
        QMUIProgressBar progress = home.findViewById(R.id.circleProgressBar);
        // Progress ends at 100, and the progress panel is hidden once the page opens.
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, ((View) progress.getParent()).getVisibility());
    }

    @Test
    public void cachedFilesAndImagesOpenAtOnceBadPathsAndFailedDownloadsShowDownFail() throws Exception {
        HomeFragment home = launchHomeWithStorage();
        // The server is stopped, so the first two opens must work without it.
        TestServer.stop();
        File cached = new File(FileUtils.getBasePath(), "lower/hip/femur.obj");
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), "v 0 0 0".getBytes());
        home.checkPermiss(leaf("lower/hip/femur.obj"));
        TestServer.await(() -> opened(home) instanceof ModelFragment);

        // A .png is not downloaded; the image page receives its URL under MODELS_URL instead.
        home.checkPermiss(leaf("upper/elbow/elbow.png"));
        TestServer.await(() -> opened(home) instanceof ImgFragment);
        assertEquals(ApiClient.MODELS_URL + "upper/elbow/elbow.png", opened(home).getArguments().getString("model"));

        // A path with no folder part and one that climbs out with .. are both rejected with
        // down_fail.
        for (String bad : new String[]{"femur.obj", "lower/../../femur.obj"}) {
            home.checkPermiss(leaf(bad));
            assertToast(home, R.string.down_fail);
            // Reset so that the next check sees only the newest dialog.
            ShadowDialog.reset();
        }

        TestServer.start();
        // This download fails on the restarted server, so down_fail appears and no file, partial
        // or whole, is left at the path.
        home.checkPermiss(leaf("lower/knee/fibula.obj"));
        TestServer.await(() -> ShadowDialog.getLatestDialog() != null);
        assertToast(home, R.string.down_fail);
        assertFalse(new File(FileUtils.getBasePath(), "lower/knee/fibula.obj").exists());
    }
}
