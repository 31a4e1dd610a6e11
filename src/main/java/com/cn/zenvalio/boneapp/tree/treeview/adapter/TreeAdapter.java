/*
 * Binds a list of Model3D entries to RecyclerView rows and builds the tree by nesting. When an
 * entry has children, its row gets a hidden inner RecyclerView run by a new TreeAdapter over those
 * children, which shares the same ItemListener. Clicking that row shows or hides the inner list. A
 * leaf row's left icon shows its state: hidden for a model path ending in "png", a progress text
 * while DownloadManager holds an active download for its id, a delete icon when FileUtils finds
 * the file, and a download icon otherwise. Clicks then go to the nested list, to the listener, or
 * to DownloadManager.beginDownload.
 */
package com.cn.zenvalio.boneapp.tree.treeview.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.cn.zenvalio.boneapp.utils.DownloadManager;
import com.cn.zenvalio.boneapp.utils.FileUtils;

import java.util.ArrayList;
import java.util.List;

public class TreeAdapter extends RecyclerView.Adapter<TreeAdapter.ViewHolder> {
    /**
     * The caller's list is used as is, and binding writes empty child lists back into the Model3D
     * objects it holds.
     */
    private List<Model3D> allValues;
    /**
     * The leaf click handlers call this without a null check, so it must be set before a leaf is
     * tapped; each nested adapter gets the same instance.
     */
    private ItemListener childListener;

    private Context context;

    public TreeAdapter(List<Model3D> treeEntities, Context context) {
        allValues = treeEntities;
        this.context = context;
    }

    public void setChildListener(ItemListener listener) {
        this.childListener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // The row is inflated against the parent but not attached (false), because RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(context).inflate(R.layout.common_item, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
        final Model3D treeEntity = allValues.get(position);
        if (treeEntity == null) return;
        viewHolder.tvTitle.setText(treeEntity.getName());
        List<Model3D> childModels = treeEntity.getChilds();
        // Null children are stored back as an empty list, so every later read counts them as none.
        if (childModels == null) {
            childModels = new ArrayList<>();
            treeEntity.setChilds(childModels);
        }

        // Rows are recycled, so a nested list left from an earlier binding, the child after the
        // first in llContent, is removed, and the tag cleared, before a new one may be added.
        viewHolder.item.setTag(null);
        if (viewHolder.llContent.getChildCount() > 1)
            viewHolder.llContent.removeViewAt(viewHolder.llContent.getChildCount() - 1);
        if (childModels.size() > 0) {
            // Every bind of a parent row builds a fresh nested list and adapter; inflating without
            // a parent makes the RecyclerView itself the root.
            RecyclerView childView = (RecyclerView) LayoutInflater.from(context)
                    .inflate(R.layout.common_recyclerview, null);
            TreeAdapter cAdapter = new TreeAdapter(childModels, context);
            cAdapter.setChildListener(childListener);
            childView.setLayoutManager(new LinearLayoutManager(context));
            childView.setAdapter(cAdapter);
            // The nested list starts hidden and only a row click shows it, so binding the row
            // again collapses it.
            childView.setVisibility(View.GONE);
            viewHolder.item.setTag(childView);
            viewHolder.llContent.addView(childView);
        }
        // This is null for a leaf, which sends the row click to the download check and the
        // listener instead of the expand toggle.
        RecyclerView finalChildView = (RecyclerView) viewHolder.item.getTag();

        // keep the bound entity on the item view for the click listeners
        viewHolder.item.setTag(R.mipmap.ic_launcher, treeEntity);
        if (treeEntity.getChilds().size() > 0) {
            viewHolder.ivLeft.setVisibility(View.VISIBLE);
            viewHolder.ivLeft.setImageResource(R.mipmap.arraw);
            viewHolder.tvTitle.setTextColor(ContextCompat.getColorStateList(context, R.color.text_item_1));
            viewHolder.tvTitle.getPaint().setFakeBoldText(true);
        } else {
            viewHolder.tvTitle.getPaint().setFakeBoldText(false);
            viewHolder.tvTitle.setTextColor(ContextCompat.getColorStateList(context, R.color.text_item_2));
            // A model path ending in "png" hides both the icon and the progress text and skips the
            // download and file checks.
            if (!TextUtils.isEmpty(treeEntity.getModel()) && treeEntity.getModel().endsWith("png")) {
                viewHolder.ivLeft.setVisibility(View.GONE);
                viewHolder.progress.setVisibility(View.INVISIBLE);
            } else {
                // While this id is still downloading, the recycled row's views are handed to
                // DownloadManager.put so later progress updates reach this row.
                if (DownloadManager.getInstance().isDownload(treeEntity.getId())) {
                    DownloadManager.getInstance().put(treeEntity.getId(), viewHolder.progress, viewHolder.ivLeft);
                    viewHolder.ivLeft.setVisibility(View.GONE);
                    viewHolder.progress.setVisibility(View.VISIBLE);
                } else {
                    if (FileUtils.exist(treeEntity.getModel())) {
                        viewHolder.ivLeft.setVisibility(View.VISIBLE);
                        viewHolder.ivLeft.setImageResource(R.mipmap.delete);
                    } else {
                        viewHolder.ivLeft.setVisibility(View.VISIBLE);
                        viewHolder.ivLeft.setImageResource(R.mipmap.download);
                    }
                    // Clears any percentage left in the recycled row from an earlier binding.
                    viewHolder.progress.setText("...%");
                    viewHolder.progress.setVisibility(View.INVISIBLE);
                }

            }
        }
        // The listeners are set again on each bind and read the entity from the view tag, so they
        // always act on the row's current entry.
        viewHolder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Model3D treeEntity = (Model3D) viewHolder.item.getTag(R.mipmap.ic_launcher);
                if (finalChildView != null) {
                    // Toggles the nested list, showing arraw when collapsed and arraw2 when
                    // expanded.
                    if (finalChildView.getVisibility() == View.VISIBLE) {
                        finalChildView.setVisibility(View.GONE);
                        if (treeEntity.getChilds().size() > 0)
                            viewHolder.ivLeft.setImageResource(R.mipmap.arraw);
                    } else {
                        finalChildView.setVisibility(View.VISIBLE);
                        if (treeEntity.getChilds().size() > 0)
                            viewHolder.ivLeft.setImageResource(R.mipmap.arraw2);
                    }
                } else {
                    // Tapping a leaf that is downloading shows the downloading toast; otherwise
                    // the listener receives the row view.
                    if (DownloadManager.getInstance().isDownload(treeEntity.getId())) {
                        childListener.showToast(R.string.downloading);
                    } else {
                        childListener.onClick(v);
                    }
                }
            }
        });
        viewHolder.ivLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Model3D treeEntity = (Model3D) viewHolder.item.getTag(R.mipmap.ic_launcher);
                // On a parent row the icon behaves like a row click. On a leaf it calls delete
                // when the file exists, and otherwise starts a download that reports into this
                // row's progress text.
                if (treeEntity.getChilds().size() != 0) {
                    viewHolder.item.performClick();
                } else {
                    if (FileUtils.exist(treeEntity.getModel())) {
                        childListener.delete(treeEntity, viewHolder.ivLeft);
                    } else {
                        DownloadManager.getInstance().beginDownload(treeEntity.getId(), viewHolder.progress, viewHolder.ivLeft, treeEntity.getModel());
                    }
                }

            }
        });
    }

    public void onDestroy() {

    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return allValues == null ? 0 : allValues.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivLeft;
        TextView tvTitle;
        View item;
        LinearLayout llContent;
        TextView progress;

        ViewHolder(View itemView) {
            super(itemView);
            item = itemView;
            ivLeft = itemView.findViewById(R.id.iv_left);
            tvTitle = itemView.findViewById(R.id.tv_title);
            llContent = itemView.findViewById(R.id.ll_content);
            progress = itemView.findViewById(R.id.progress);
        }
    }


    /**
     * The host supplies these callbacks: onClick for a tapped leaf row, delete when a leaf's icon
     * is tapped while its file exists, and showToast with a string resource id.
     */
    public interface ItemListener {
        void onClick(View v);

        void delete(Model3D model, ImageView img);

        void showToast(int resId);
    }

}
