/*
 * Detail screen that shows a model's name, fixed descriptive text and a list of label/value rows.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.adapter.DetailAdapter;
import com.cn.zenvalio.boneapp.model.ChooseItem;
import com.cn.zenvalio.boneapp.model.Model3D;

import java.util.ArrayList;

public class DetailFragment extends BaseFragment {
    Model3D model3D;
    @Override
    protected View onCreateView() {
        // Inflated with no parent, so the root's layout parameters from XML are not applied.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.detail,null);
        // Expects a serialized Model3D under the key "data" in the arguments; without it the name
        // lookup fails.
        model3D=(Model3D) getArguments().getSerializable("data");
        ((TextView)v.findViewById(R.id.title)).setText(model3D.getName());
        ((TextView)v.findViewById(R.id.text)).setText("配合：1.5mm皮质骨螺钉");
        RecyclerView recyclerView=v.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter starts with an empty list, and rows are added before it is attached to the
        // RecyclerView.
        DetailAdapter detailAdapter=new DetailAdapter(getActivity(),new ArrayList<>());

        detailAdapter.add(new ChooseItem("类别","aaaa"));
        detailAdapter.add(new ChooseItem("材质","A"));



        recyclerView.setAdapter(detailAdapter);
        return v;
    }
}
