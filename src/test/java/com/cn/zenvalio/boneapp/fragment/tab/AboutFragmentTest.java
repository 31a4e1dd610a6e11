/*
 * Covers the about tab. From the home screen, button1 of the tab row switches the home pager to
 * page 3 and shows the help text. When built directly, AboutFragment's three buttons each select a
 * page of its inner three-page pager, and only the selected title is white with its underline
 * visible.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.qmuiteam.qmui.widget.QMUIViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void helpTabShowsTheHelpLayout() {
        TestServer.stop();
        HomeFragment home = Robolectric.buildActivity(HomeFragment.class).setup().get();
        ((View) home.findViewById(R.id.button0).getParent()).findViewById(R.id.button1).performClick();
        TestServer.await(() -> true);

        QMUIViewPager pager = home.findViewById(R.id.pager);
        assertEquals(3, pager.getCurrentItem());
        assertTrue(TestServer.findText(pager, "帮助：点击首页的分类按钮浏览模型，下载后点击模型查看三维视图。").isShown());
    }

    @Test
    public void buttonsSwitchPageTitleColourAndUnderline() {
        HomeFragment context = Robolectric.buildActivity(HomeFragment.class).setup().get();
        // AboutFragment is built with the activity as its context, and findViewById is then called
        // on the instance itself.
        AboutFragment about = new AboutFragment(context);
        QMUIViewPager pager = about.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        int white = ContextCompat.getColor(context, R.color.qmui_config_color_white);
        int normal = ContextCompat.getColor(context, R.color.text_normal);
        int[] titles = {R.id.title1, R.id.title2, R.id.title3};
        int[] lines = {R.id.line1, R.id.line2, R.id.line3};
        int[] buttons = {R.id.button1, R.id.button2, R.id.button3};
        assertEquals("帮助\nHelp", ((TextView) about.findViewById(R.id.title1)).getText().toString());

        // The order 0, 2, 1, 0 jumps past a tab and returns to the first, so every title and line
        // must be reset whenever it is left, not only when a neighbour is picked.
        for (int tab : new int[]{0, 2, 1, 0}) {
            about.findViewById(buttons[tab]).performClick();

            assertEquals(tab, pager.getCurrentItem());
            for (int i = 0; i < 3; i++) {
                // For each tab the loop checks all three titles and lines, so exactly one is white
                // with a visible line and the other two are text_normal and GONE.
                assertEquals(i == tab ? white : normal, ((TextView) about.findViewById(titles[i])).getCurrentTextColor());
                assertEquals(i == tab ? View.VISIBLE : View.GONE, about.findViewById(lines[i]).getVisibility());
            }
        }
    }
}
