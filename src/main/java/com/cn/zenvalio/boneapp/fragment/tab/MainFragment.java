/*
 * Builds the home tab: three image buttons and a banner sized from the screen width, a banner list
 * fetched over the network, and pull-to-refresh. The buttons open a TreeFragment for the matching
 * top-level entry of the host's model3DS. A banner click looks up its seq in that tree and passes
 * the found model to the host's checkPermiss. A pull calls the host's requestData, and the spinner
 * stops only when loadFinish is called. The click, banner and refresh callbacks all read the
 * public fragment field, so it must be set before they run, including the banner response that the
 * constructor starts.
 */
package com.cn.zenvalio.boneapp.fragment.tab;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import cn.bingoogolapple.refreshlayout.BGANormalRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.bumptech.glide.Glide;
import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.api.ApiInterface;
import com.cn.zenvalio.boneapp.fragment.HomeFragment;
import com.cn.zenvalio.boneapp.fragment.TreeFragment;
import com.cn.zenvalio.boneapp.model.ImageData;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIWindowInsetLayout;
import com.youth.banner.Banner;
import com.youth.banner.adapter.BannerImageAdapter;
import com.youth.banner.holder.BannerImageHolder;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.listener.OnBannerListener;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainFragment extends QMUIWindowInsetLayout implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {
    private BGARefreshLayout mRefreshLayout;
    public HomeFragment fragment;
    private Banner bannerView;
    private int mSize;

    public MainFragment(Context context) {
        super(context);

        LayoutInflater.from(context).inflate(R.layout.main, this);

        ImageView button1View = findViewById(R.id.button1);
        ImageView button2View = findViewById(R.id.button2);
        ImageView button3View = findViewById(R.id.button3);

        // The height keeps a 905:231 ratio to the screen width less 40dp. On a 1080px screen where
        // 20dp is 60px: (1080 - 120) * 231 / 905 = 221760 / 905 = 245px. Multiplying before
        // dividing keeps the integer result from truncating to zero.
        int height = (QMUIDisplayHelper.getScreenWidth(getContext()) - QMUIDisplayHelper.dp2px(getContext(), 20) * 2) * 231 / 905;
        LinearLayout.LayoutParams button1Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        button1View.setLayoutParams(button1Params);

        // Same width base with a 905:228 ratio, about 241px in the 1080px example, plus 10dp above
        // and below.
        int height2 = (QMUIDisplayHelper.getScreenWidth(getContext()) - QMUIDisplayHelper.dp2px(getContext(), 20) * 2) * 228 / 905;
        LinearLayout.LayoutParams button2Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height2);
        button2Params.setMargins(0, QMUIDisplayHelper.dp2px(getContext(), 10), 0, QMUIDisplayHelper.dp2px(getContext(), 10));
        button2View.setLayoutParams(button2Params);

        // Ratio 905:202, about 214px in the same example.
        int height3 = (QMUIDisplayHelper.getScreenWidth(getContext()) - QMUIDisplayHelper.dp2px(getContext(), 20) * 2) * 202 / 905;
        LinearLayout.LayoutParams button3Params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height3);
        button3Params.setMargins(0, QMUIDisplayHelper.dp2px(getContext(), 10), 0, QMUIDisplayHelper.dp2px(getContext(), 10));
        button3View.setLayoutParams(button3Params);

        // The banner height is 40% of the full screen width, 432px on a 1080px screen. Its width
        // is the screen less 20dp, with half of that 20dp as each side margin and 40dp below.
        int height4 = QMUIDisplayHelper.getScreenWidth(getContext()) * 400 / 1000;
        LinearLayout.LayoutParams bannerParams = new LinearLayout.LayoutParams(QMUIDisplayHelper.getScreenWidth(getContext()) - QMUIDisplayHelper.dp2px(getContext(), 20), height4);
        bannerView = findViewById(R.id.banner);
        int dp20 = QMUIDisplayHelper.dp2px(getContext(), 20);
        bannerParams.setMargins(dp20/2, 0, dp20/2, dp20*2);
        bannerView.setLayoutParams(bannerParams);
        bannerView.setBannerRound(QMUIDisplayHelper.dp2px(getContext(), 15));
        bannerView.setBackgroundResource(R.drawable.bg_banner);

        button1View.setOnClickListener(this);
        button2View.setOnClickListener(this);
        button3View.setOnClickListener(this);

        // The response arrives asynchronously and reads fragment at that time, not now.
        requestBanner();

        mRefreshLayout = findViewById(R.id.rl_modulename_refresh);
        mRefreshLayout.setDelegate(this);
        // 设置下拉刷新和上拉加载更多的风格
        BGANormalRefreshViewHolder refreshViewHolder = new BGANormalRefreshViewHolder(getContext(), true);
        // Blank status texts leave only the pull animation visible.
        refreshViewHolder.setRefreshingText("");
        refreshViewHolder.setReleaseRefreshText("");
        refreshViewHolder.setPullDownRefreshText("");
        mRefreshLayout.setRefreshViewHolder(refreshViewHolder);
    }

    /**
     * Depth-first lookup of the node whose seq equals search. At each level the loop stops at the
     * first matching sibling and does not descend into it. Non-matching nodes are searched below
     * before the loop moves on, so list can gather several hits, and the caller uses the first in
     * that order. search and every node's child list must be non-null.
     */
    private void search(List<Model3D> model3DS, String search, List<Model3D> list) {
        for (Model3D model3D : model3DS) {
            if (search.equals(model3D.getSeq())) {
                list.add(model3D);
                break;
            }
            search(model3D.getChilds(), search, list);
        }
    }

    private void requestBanner() {
        ApiClient.getApiClient().create(ApiInterface.class).banner().enqueue(new Callback<List<ImageData>>() {
            @Override
            public void onResponse(Call<List<ImageData>> call, Response<List<ImageData>> response) {
                // Any exception thrown while configuring the banner is caught and dropped, which
                // leaves the banner without content.
                try {
                    List<ImageData> imageDataList = response.body();
                    bannerView.addBannerLifecycleObserver(fragment)
                            .setAdapter(new BannerImageAdapter<ImageData>(imageDataList) {
                                @Override
                                public void onBindView(BannerImageHolder holder, ImageData data, int position, int size) {
                                    Glide.with(holder.itemView)
                                            .load(data.getImgUrl())
                                            .into(holder.imageView);
                                }
                            })
                            .setIndicatorNormalColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_gray_4))
                            .setIndicator(new CircleIndicator(fragment))
                            .setIndicatorSelectedColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_white))
                            .setIndicatorNormalColor(ContextCompat.getColor(getContext(), R.color.qmui_config_color_gray_5))
                            .setOnBannerListener(new OnBannerListener() {
                                @Override
                                public void OnBannerClick(Object data, int position) {

                                    ImageData imageData = (ImageData) data;
                                    // An image without a seq does nothing, and a seq with no match
                                    // in the tree also does nothing.
                                    if (!TextUtils.isEmpty(imageData.getSeq())) {
                                        List<Model3D> list = new ArrayList<>();
                                        search(fragment.model3DS, imageData.getSeq(), list);
                                        if (list.size() > 0) {
                                            Model3D entity = list.get(0);
                                            // A model with an empty model path shows the
                                            // model_empty message instead of going to
                                            // checkPermiss.
                                            if (!TextUtils.isEmpty(entity.getModel())) {
                                                fragment.checkPermiss(entity);
                                            } else {
                                                fragment.showToast(bannerView, fragment.getString(R.string.model_empty));
                                            }
                                        }
                                    }
                                }
                            });
                } catch (Exception e) {

                }
            }

            @Override
            public void onFailure(Call<List<ImageData>> call, Throwable t) {
                // On failure the banner is left unconfigured, and nothing here retries.
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Buttons 1 to 3 map to top-level indexes 0 to 2.
        switch (view.getId()) {
            case R.id.button1: {
                jump(0);
                break;
            }
            case R.id.button2: {
                jump(1);
                break;
            }
            case R.id.button3: {
                jump(2);
                break;
            }
            default:
                break;
        }
    }

    private void jump(int index) {
        // Indexes past the loaded list are ignored, so with an empty list every click does
        // nothing.
        if (index < fragment.model3DS.size()) {
            TreeFragment treeFragment = new TreeFragment();
            Model3D rootModel = fragment.model3DS.get(index);

            Bundle b = new Bundle();
            b.putSerializable("model", rootModel);
            // top is true only for the first entry, and left is always true.
            b.putBoolean("top", index == 0);
            b.putBoolean("left", true);
            treeFragment.setArguments(b);
            // Replaces the root container's content and records it on the back stack under
            // "second", so Back returns to this tab.
            fragment.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.root, treeFragment, "second")
                    .addToBackStack("second")
                    .commit();
            fragment.setBack(true);
        }
    }

    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        // The host reloads its data, and the spinner keeps going until loadFinish is called.
        fragment.requestData();
    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false declines load-more, so pulling up starts nothing.
        return false;
    }

    public void loadFinish() {
        // Does nothing if the refresh layout was not found in the inflated layout.
        if (mRefreshLayout != null) {
            mRefreshLayout.endRefreshing();
        }
    }

}
