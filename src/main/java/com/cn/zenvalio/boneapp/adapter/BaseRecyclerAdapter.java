/*
 * Generic RecyclerView adapter over a list of items. Subclasses supply a layout per view type and
 * fill each row in bindData. This class inflates the rows and reports clicks through one optional
 * listener. It redraws the whole list after each change made through add, addAll or clear.
 */
package com.cn.zenvalio.boneapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items, each row inflated from getItemLayoutId and filled by bindData. A null list
 * starts empty.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerViewHolder> {
    private final List<T> mData;
    private final Context mContext;
    private OnItemClickListener mClickListener;

    public BaseRecyclerAdapter(Context context, List<T> list) {
        mContext = context;
        // The caller's list is kept as is, not copied, so the adapter and the caller share one
        // list.
        mData = list == null ? new ArrayList<>() : list;
    }

    @NonNull
    @Override
    public RecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final RecyclerViewHolder holder = new RecyclerViewHolder(
                LayoutInflater.from(mContext).inflate(getItemLayoutId(viewType), parent, false));
        // The listener is read at click time, so one set after rows exist still receives clicks;
        // with none set, a click does nothing.
        holder.itemView.setOnClickListener(v -> {
            if (mClickListener != null) {
                // The position is taken at click time rather than captured at creation, because a
                // recycled holder is bound to different positions over its life.
                mClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerViewHolder holder, int position) {
        bindData(holder, position, mData.get(position));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    public void add(T item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    public void addAll(List<T> list) {
        mData.addAll(list);
        notifyDataSetChanged();
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mClickListener = listener;
    }

    public abstract int getItemLayoutId(int viewType);

    public abstract void bindData(RecyclerViewHolder holder, int position, T item);

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
