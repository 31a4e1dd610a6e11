package com.cn.zenvalio.boneapp.adapter;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

/**
 * Gives every item the left and top gaps, in pixels, stored under "left_decoration" and
 * "top_decoration"; a missing key leaves that side at 0.
 */
public class RecyclerViewSpacesItemDecoration extends RecyclerView.ItemDecoration {
    private final HashMap<String, Integer> mSpaceValueMap;

    public RecyclerViewSpacesItemDecoration(HashMap<String, Integer> spaceValueMap) {
        mSpaceValueMap = spaceValueMap;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if (mSpaceValueMap.get("left_decoration") != null) {
            outRect.left = mSpaceValueMap.get("left_decoration");
        }
        if (mSpaceValueMap.get("top_decoration") != null) {
            outRect.top = mSpaceValueMap.get("top_decoration");
        }
    }
}
