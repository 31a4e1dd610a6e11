/*
 * Shows one 3D model from a local file in a native view and lets the user hide or show its parts.
 * The file path ("model") and the Model3D ("data") come from the arguments. The loading overlay
 * stays up until the view's listener reports state 0. Each part flag on the Model3D that equals 1
 * adds a toggle button to a four-column grid. Tapping a button flips its select value and passes
 * the part's type prefix to the native view's nodeShow.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.adapter.BaseRecyclerAdapter;
import com.cn.zenvalio.boneapp.adapter.BtnAdapter;
import com.cn.zenvalio.boneapp.adapter.DetailAdapter;
import com.cn.zenvalio.boneapp.adapter.RecyclerViewSpacesItemDecoration;
import com.cn.zenvalio.boneapp.assimp.NativeAssimpView;
import com.cn.zenvalio.boneapp.model.ChooseItem;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.dialog.QMUIBottomSheet;

import java.util.ArrayList;
import java.util.HashMap;

public class ModelFragment extends BaseFragment {

    NativeAssimpView assimpView;
    Model3D model3D;
    /**
     * Created empty in onCreate, then filled in onCreateView from the model's part flags.
     */
    BtnAdapter adapter;
    QMUIEmptyView emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BtnAdapter(getActivity(),new ArrayList<>());
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.model, null);
        assimpView = view.findViewById(R.id.assimp);
        view.findViewById(R.id.back).setOnClickListener(view1 -> {
            getParentFragmentManager().popBackStack();
        });
        emptyView = view.findViewById(R.id.load);
        emptyView.setLoadingShowing(true);
        // The arguments must be set, with "model" as an absolute file path and "data" as a
        // Model3D, before the view is built.
        String model = getArguments().getString("model");
        model3D = (Model3D) getArguments().getSerializable("data");
        assimpView.setModel(model3D,model);
        // state 0: model finished loading, hide the loading view
        assimpView.setModelListener(i -> {
            // Any state other than 0 is ignored, so the overlay stays up.
            if(i == 0){
                if(emptyView != null){
                    // post queues the hide on the view's UI thread, so it works whatever thread
                    // the listener calls from.
                    emptyView.post(()->{
                        emptyView.hide();
                        // The model shows through once the loading view is gone.
                        assimpView.setBackgroundColor(Color.TRANSPARENT);
                    });
                }
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        HashMap<String, Integer> map = new HashMap<>();
        // 10 dp is converted to pixels, for example 30 px at a density of 3, and used for both the
        // left and top gaps.
        int spacing = QMUIDisplayHelper.dp2px(getContext(), 10);
        map.put("left_decoration", spacing);
        map.put("top_decoration", spacing);
        RecyclerViewSpacesItemDecoration spacesItemDecoration = new RecyclerViewSpacesItemDecoration(map);
        recyclerView.addItemDecoration(spacesItemDecoration);
        // Four buttons per row, so six enabled parts give one row of four and one of two.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // The order of these checks sets the order of the buttons. Each string is the type prefix
        // later handed to nodeShow.
        if(model3D.getBo() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_2,"bo_");
            adapter.add(chooseItem);
        }
        if(model3D.getPfc() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_3,"pfc_");
            adapter.add(chooseItem);

        }
        if(model3D.getPti() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_4,"pti_");
            adapter.add(chooseItem);

        }
        if(model3D.getTt() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_5,"tt_");
            adapter.add(chooseItem);

        }
        if(model3D.getPa() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_6,"pa_");
            adapter.add(chooseItem);

        }
        if(model3D.getSc() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_7,"sc_");
            adapter.add(chooseItem);

        }
        if(model3D.getCfc() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_8,"cfc_");
            adapter.add(chooseItem);

        }
        if(model3D.getCa() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_10,"ca_");
            adapter.add(chooseItem);
        }
        if(model3D.getCti() == 1){
            ChooseItem chooseItem = new ChooseItem(R.drawable.btn_9,"cti_");
            adapter.add(chooseItem);
        }
        adapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                ChooseItem item = adapter.getItem(position);
                // select marks a hidden part. The first tap sets select to true, so nodeShow gets
                // false, and the next tap shows the part again.
                item.select = !item.select;
                assimpView.nodeShow(item.type,!item.select);
                // Rebinds every item so the tapped button shows its new select value.
                adapter.notifyDataSetChanged();
            }
        });
        recyclerView.setAdapter(adapter);
        TextView msg = view.findViewById(R.id.title);
        msg.setText(model3D.getName());
        msg.setOnClickListener(view1 -> {
        });
        return view;
    }

    /**
     * Opens a bottom sheet whose content is half the screen height, for example 1200 px on a 2400
     * px screen. It shows the model name, a fixed line of text and two fixed detail rows.
     */
    private void showDetail(){
        QMUIBottomSheet bottomSheet = new QMUIBottomSheet(getContext());
        View view = LayoutInflater.from(getContext()).inflate(R.layout.detail, null);
        bottomSheet.addContentView(view,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.getScreenHeight(getContext())/2));
        // These lookups find the inflated detail layout only because addContentView has already
        // added it to the sheet.
        TextView title = bottomSheet.findViewById(R.id.title);
        TextView text = bottomSheet.findViewById(R.id.text);
        title.setText(model3D.getName());
        text.setText("配合：1.5mm皮质骨螺钉");
        RecyclerView recyclerView = bottomSheet.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        DetailAdapter detailAdapter = new DetailAdapter(getActivity(),new ArrayList<>());
        ChooseItem chooseItem = new ChooseItem("类别","aaaa");
        ChooseItem chooseItem1 = new ChooseItem("材质","A");
        detailAdapter.add(chooseItem);
        detailAdapter.add(chooseItem1);
        recyclerView.setAdapter(detailAdapter);
        bottomSheet.show();
    }
}
