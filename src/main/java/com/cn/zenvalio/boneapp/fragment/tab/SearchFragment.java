/*
 * Searches the host's model3DS tree by keyword and lists the matching leaf models. Submitting the
 * input hides the keyboard and runs toSearch, which lowercases the trimmed text, collects matching
 * leaves and replaces the adapter contents under a result count. Rows read the parent stored on
 * each model during the search to show "name - parent name". Tapping a row passes a model that has
 * a model path to the host's checkPermiss. The public fragment field must be set before the first
 * search.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.adapter.BaseRecyclerAdapter;
import com.cn.zenvalio.boneapp.adapter.RecyclerViewHolder;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends QMUIWindowInsetLayout {
    TextView titleView;
    RecyclerView recyclerView;
    QMUIEmptyView emptyView;
    BaseRecyclerAdapter<Model3D> mAdapter;
    public HomeFragment fragment;
    private EditText searchET;
    public SearchFragment(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.search, this);
        emptyView = findViewById(R.id.load);
        titleView = findViewById(R.id.title);

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()) {
            @Override
            public RecyclerView.LayoutParams generateDefaultLayoutParams() {
                return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
            }
        });
        mAdapter = new BaseRecyclerAdapter<Model3D>(getContext(), null) {
            @Override
            public void bindData(RecyclerViewHolder holder, int position, Model3D item) {
                // The parent is whatever the latest search recorded on this model. Top-level
                // leaves get null and show only their name.
                if (item.getParent() != null){
                    holder.getTextView(R.id.title).setText(String.format("%s - %s", item.getName(), item.getParent().getName()));
                }else{
                    holder.getTextView(R.id.title).setText(String.format("%s", item.getName()));
                }
            }

            @Override
            public int getItemLayoutId(int viewType) {
                return R.layout.single_item;
            }
        };
        mAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The position indexes the current result list. An item without a model path gets
                // the model_empty message instead.
                Model3D entity = mAdapter.getItem(position);
                if (!TextUtils.isEmpty(entity.getModel())) {
                    fragment.checkPermiss(entity);
                } else {
                    fragment.showToast(recyclerView, fragment.getString(R.string.model_empty));
                }
            }
        });
        recyclerView.setAdapter(mAdapter);

        searchET = findViewById(R.id.input);
        searchET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int i, KeyEvent keyEvent) {
                // A hardware Enter fires this listener for both key down and key up, and the
                // search runs only on key up so it happens once. Both cases return true so the
                // event is consumed.
                if (i == EditorInfo.IME_ACTION_SEARCH
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (keyEvent != null && keyEvent.getAction() ==KeyEvent.ACTION_UP) {
                        hideSoftInput(searchET);

                        toSearch();
                    } else if (i == EditorInfo.IME_ACTION_SEARCH && keyEvent == null) {// software keyboard search action
                        hideSoftInput(searchET);

                        toSearch();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    private void toSearch(){
        // The trimmed text is checked for emptiness, and blank input clears the results and hides
        // the count.
        String str = searchET.getText().toString().trim();
        if (!TextUtils.isEmpty(str)) {
            // Lowercased once here, and search lowercases each name and search text the same way,
            // so the match ignores case.
            String key = searchET.getText().toString().trim().toLowerCase();
            List<Model3D> list = new ArrayList<>();
            search(fragment.model3DS, list, key, null);
            // Previous results are replaced, not merged.
            mAdapter.clear();
            mAdapter.addAll(list);
            mAdapter.notifyDataSetChanged();

            if (list.size() > 0) {
                findViewById(R.id.title).setVisibility(VISIBLE);
                ((TextView) findViewById(R.id.title)).setText(String.format("共搜索到%s个结果", list.size()));
            } else {
                findViewById(R.id.title).setVisibility(GONE);
            }
        } else {
            mAdapter.clear();
            mAdapter.notifyDataSetChanged();
            findViewById(R.id.title).setVisibility(GONE);
        }
    }

    /**
     * Collects leaf nodes (no children) whose name or search text, lowercased like key, contains
     * key. A leaf matching both is added once. Recursion continues below every node, and parent is
     * the node one level up, or null at the top.
     */
    private void search(List<Model3D> model3DS, List<Model3D> list, String key, Model3D parent) {
        for (Model3D model3D : model3DS) {
            // Every node needs a non-null name and child list. The search text is read only when
            // the name does not match, and it must then be non-null.
            if (model3D.getName().toLowerCase().contains(key) && model3D.getChilds().size() ==0) {
                // setParent writes onto the shared model objects in the host's tree. For example,
                // with key "fem", a leaf "Femur" under "Leg" is added with parent Leg and its row
                // shows "Femur - Leg".
                model3D.setParent(parent);
                list.add(model3D);
            } else if (model3D.getSearch().toLowerCase().contains(key) && model3D.getChilds().size() ==0) {
                model3D.setParent(parent);
                list.add(model3D);
            }
            search(model3D.getChilds(), list, key, model3D);
        }
    }

    private void hideSoftInput(View... views) {
        // The input method manager comes from fragment, which must already be set when the user
        // submits a search.
        InputMethodManager manager = (InputMethodManager) fragment.getSystemService(Context.INPUT_METHOD_SERVICE);

        for (View v : views) {
            manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

}
