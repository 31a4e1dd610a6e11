/*
 * Exercises the search tab. A key submitted by the IME search action or by Enter lists matching
 * leaf entries as "name - parent". A count line shows only when something matched, and a result
 * opens like a tree leaf. Before each test the home data is loaded and button3 of the tab row
 * opens the page; page, input and results are then found relative to the input view.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.TestServer;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.fragment.ModelFragment;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
    private HomeFragment home;
    private View page;
    private EditText input;
    private RecyclerView results;

    @Rule
    public final TestRule server = TestServer.running();

    @Before
    public void openSearchTab() {
        home = TestServer.homeWithStorage();
        // The three categories must be loaded first, otherwise a search has no entries to match.
        TestServer.await(() -> home.model3DS.size() == 3);
        ((View) home.findViewById(R.id.button0).getParent()).findViewById(R.id.button3).performClick();
        TestServer.await(() -> home.findViewById(R.id.input) != null);
        input = home.findViewById(R.id.input);
        // The count line and result list sit beside the input, so they are looked up from its
        // parent. The page's R.id.title is the count, while a row's R.id.title is that row's name.
        page = (View) input.getParent();
        results = page.findViewById(R.id.recyclerView);
    }

    private void search(String key) {
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        TestServer.await(() -> true);
    }

    private String row(int position) {
        // Reads the laid-out child at the index, not the adapter's data.
        return ((TextView) results.getChildAt(position).findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void searchListsMatchingLeavesWithTheirParentAndOpensThem() {
        // An English key finds the Chinese-named entry, with one result shown together with its
        // parent.
        search("ULNA");

        assertEquals(1, results.getAdapter().getItemCount());
        assertEquals("尺骨 - 肘部", row(0));
        TextView count = page.findViewById(R.id.title);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("共搜索到1个结果", count.getText().toString());

        // a name typed as shown, capitals included
        search("C1寰椎");
        assertEquals("C1寰椎 - 颈椎", row(0));

        results.getChildAt(0).performClick();
        TestServer.await(() -> home.getSupportFragmentManager().findFragmentByTag("second") instanceof ModelFragment);
    }

    @Test
    public void enterSearchesByNameOnlyLeavesNoMatchHidesTheCountBlankClears() {
        input.setText("骨");
        // Pressing Enter, down then up, runs the same search as the IME search action.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestServer.await(() -> true);
        // 肩胛骨 has children, so only its leaf 肩胛骨体部 is listed
        assertEquals(7, results.getAdapter().getItemCount());
        // "骨" matches seven leaves, and the count line reports the same number.
        assertEquals("共搜索到7个结果", ((TextView) page.findViewById(R.id.title)).getText().toString());
        assertEquals("肩胛骨体部 - 肩胛骨", row(1));

        search("xyz");
        // A key with no match leaves zero rows and hides the count line.
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.title).getVisibility());

        search("骨");
        // A blank key after a real search empties the earlier results, so a whitespace-only key
        // counts as no search.
        search("   ");
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.GONE, page.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void aResultWithoutModelShowsModelEmpty() {
        search("clavicle");
        assertEquals("锁骨 - 肩部", row(0));

        // This result has no model, so tapping it shows model_empty instead of opening a screen.
        results.getChildAt(0).performClick();

        assertNotNull(TestServer.findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.model_empty)));
    }
}
