/*
 * Shows one image, the URL passed under "model", in a ViewPager2, with a caption from the Model3D
 * passed under "data". A page-change callback keeps an "n/total" indicator text in step, though
 * init hides the indicator view.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.view.ViewCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.adapter.ImageViewerAdapter;
import com.cn.zenvalio.boneapp.model.Model3D;

import java.util.ArrayList;
import java.util.List;

public class ImgFragment extends BaseFragment {
    static final String SHARED_ELEMENT = "shared_element";
    ImageViewerAdapter mAdapter;
    private boolean isShowIndicator;
    private TextView tvIndicator;
    private int mSize;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.img_view, null);
        init(view);
        return view;
    }

    /**
     * Needs arguments holding "model" and a Model3D under "data", as HomeFragment.loadModel sets
     * them; the adapter gets a one-item list.
     */
    private void init(View view) {
        view.findViewById(R.id.back).setOnClickListener(v -> {
            onBackPressed();
        });
        tvIndicator = view.findViewById(R.id.tvIndicator);
        ViewPager2 viewPager2 = view.findViewById(R.id.viewPager);
        viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // isShowIndicator is set in init only after the first updateIndicator call, so
                // page changes update the text only when the adapter has items.
                if (isShowIndicator) {
                    updateIndicator(position, mSize);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                super.onPageScrollStateChanged(state);
            }
        });
        // Names the pager for shared-element transitions using SHARED_ELEMENT.
        ViewCompat.setTransitionName(viewPager2, SHARED_ELEMENT);
        List<String> data = new ArrayList<>();
        String model = getArguments().getString("model");
        data.add(model);
        // The caption replaces literal backslash-n pairs from getEname with real line breaks.
        Model3D model3D = (Model3D) getArguments().getSerializable("data");
        ((TextView) view.findViewById(R.id.message)).setText(model3D.getEname().replace("\\n", "\n"));
        mAdapter = new ImageViewerAdapter(data);
        viewPager2.setAdapter(mAdapter);
        mSize = mAdapter.getItemCount();
        viewPager2.setCurrentItem(0, false);
        updateIndicator(0, mSize);
        isShowIndicator = mSize > 0;
        tvIndicator.setVisibility(View.GONE);
    }

    /**
     * Writes "position/total" with a 1-based position capped at mSize: index 0 of 1 gives "1/1",
     * and an mSize of 0 gives "0/0".
     */
    private void updateIndicator(int index, int mSize) {
        tvIndicator.setText(String.format("%s/%s", Math.min(index + 1, mSize), mSize));
    }


    /**
     * Returns false so the page cannot be dragged back with a gesture; the back view's
     * onBackPressed is the way out.
     */
    @Override
    protected boolean canDragBack() {
        return false;
    }
}
