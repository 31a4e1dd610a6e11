/*
 * Adapter for ViewPager2 pages that shows one image per URL. Each page is a plain ImageView that
 * fills its parent and is built in code without a layout. When a page is bound, Glide loads the
 * URL for its position into it.
 */
package com.cn.zenvalio.boneapp.adapter;

import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Pages of a ViewPager2, one full-size image each, loaded by Glide from its URL.
 */
public class ImageViewerAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final List<String> mImages;

    public ImageViewerAdapter(List<String> images) {
        mImages = images;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(parent.getContext());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return new RecyclerViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        // Glide is tied to the item view, so a reused page's earlier load is replaced by the new
        // one instead of finishing into the wrong page.
        Glide.with(holder.itemView).load(mImages.get(position)).into((ImageView) holder.itemView);
    }

    @Override
    public int getItemCount() {
        return mImages.size();
    }
}
