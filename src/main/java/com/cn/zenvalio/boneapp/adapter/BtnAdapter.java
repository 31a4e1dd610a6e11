/*
 * Binds each ChooseItem into the btn_item layout. It sets the image from item.drawable and the
 * image view's selected state from item.select, and sets both on every bind so recycled rows never
 * keep an earlier item's state.
 */
package com.cn.zenvalio.boneapp.adapter;

import android.content.Context;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.model.ChooseItem;

import java.util.List;

public class BtnAdapter extends BaseRecyclerAdapter<ChooseItem> {
    public BtnAdapter(Context context, List<ChooseItem> mDatas) {
        super(context, mDatas);
    }

    public void bindData(RecyclerViewHolder holder, int position, ChooseItem item) {
        holder.getImageView(R.id.img).setImageResource(item.drawable);
        holder.getImageView(R.id.img).setSelected(item.select);
    }

    public int getItemLayoutId(int viewType) {
        return R.layout.btn_item;
    }
}
