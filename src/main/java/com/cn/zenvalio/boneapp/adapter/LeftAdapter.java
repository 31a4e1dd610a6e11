/*
 * Shows each Model3D's name in a row whose root view must be a TextView, because itemView is cast
 * directly. Selected items get orange bold text and the selected state; all others get gray,
 * non-bold text.
 */
package com.cn.zenvalio.boneapp.adapter;

import android.content.Context;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.model.Model3D;

import java.util.List;

public class LeftAdapter extends BaseRecyclerAdapter<Model3D> {
    public LeftAdapter(Context context, List<Model3D> mDatas) {
        super(context, mDatas);
    }

    public void bindData(RecyclerViewHolder holder, int position, Model3D item) {
        TextView view = (TextView) holder.itemView;
        view.setText(item.getName());
        if (item.isSelect()) {
            view.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.orange));
            view.getPaint().setFakeBoldText(true);
            view.setSelected(true);
            return;
        }
        // Every style changed in the selected branch is reset here. Holders are recycled, so a row
        // last bound to a selected item would otherwise stay orange and bold.
        view.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.qmui_config_color_gray_3));
        view.getPaint().setFakeBoldText(false);
        view.setSelected(false);
    }

    public int getItemLayoutId(int viewType) {
        return R.layout.left_item;
    }
}
