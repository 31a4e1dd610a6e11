/*
 * Binds each ChooseItem into the detail_item layout, putting item.title and item.text into two
 * text views. Both are set on every bind, so recycled rows always show the current item's strings.
 */
package com.cn.zenvalio.boneapp.adapter;

import android.content.Context;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.model.ChooseItem;

import java.util.List;

public class DetailAdapter extends BaseRecyclerAdapter<ChooseItem> {
    public DetailAdapter(Context context, List<ChooseItem> mDatas) {
        super(context, mDatas);
    }

    public void bindData(RecyclerViewHolder holder, int position, ChooseItem item) {
        holder.getTextView(R.id.title).setText(item.title);
        holder.getTextView(R.id.text).setText(item.text);
    }

    public int getItemLayoutId(int viewType) {
        return R.layout.detail_item;
    }
}
