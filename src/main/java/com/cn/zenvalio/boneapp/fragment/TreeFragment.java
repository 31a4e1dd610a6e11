/*
 * Browses a tree of Model3D nodes passed in the "model" argument. When the "left" flag is set, a
 * side list of the top-level children picks which child's subtree fills the main list. Otherwise
 * the main list shows the top-level children directly. Tapping a tree item opens a png path as an
 * ImgFragment from the remote URL. Any other path goes through a storage permission check, then
 * opens a ModelFragment if the file is already on disk. currentModel carries the tapped model
 * across permission request 101. A new TreeAdapter is built, and the old one destroyed, on each
 * initData call. The DownloadManager singleton gets a Handler at creation, is cancelled when the
 * side selection changes, and is destroyed with the fragment.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.adapter.BaseRecyclerAdapter;
import com.cn.zenvalio.boneapp.adapter.LeftAdapter;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.cn.zenvalio.boneapp.tree.treeview.adapter.TreeAdapter;
import com.cn.zenvalio.boneapp.utils.DownloadManager;
import com.cn.zenvalio.boneapp.utils.FileUtils;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TreeFragment extends BaseFragment {

    private TreeAdapter treeAdapter;
    private RecyclerView recyclerView;
    private Model3D model3D;
    private LeftAdapter leftAdapter;
    /**
     * When true, the side list of top-level children drives the main list. When false, the main
     * list shows those children directly.
     */
    private boolean leftFlag;
    /**
     * Controls whether the top view is visible.
     */
    private boolean topFlag;
    public static final int DOWNLOAD_START = 0;
    public static final int DOWNLOAD_PROGRESS = 1;
    public static final int DOWNLOAD_SUCCESS = 2;
    public static final int DOWNLOAD_FAIL = 3;
    /**
     * Holds the model tapped while permissions were missing, so onRequestPermissionsResult can
     * open it after request 101 is granted.
     */
    private Model3D currentModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Code 100 is requested at creation; code 101 is requested when a model is opened.
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED)) {
            // onRequestPermissionsResult acts only on code 101, so the answer to this request
            // triggers nothing.
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }
        // A Handler made with no arguments binds to the current thread's looper, which is the main
        // thread in onCreate.
        DownloadManager.getInstance().setHandler(new Handler());
        // Here "model" holds a Model3D, unlike ModelFragment, where the same key holds a file
        // path.
        model3D = (Model3D) getArguments().getSerializable("model");
        leftFlag = getArguments().getBoolean("left");
        topFlag = getArguments().getBoolean("top");
        leftAdapter = new LeftAdapter(getActivity(), new ArrayList<>());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Only when both storage permissions are granted does this retry the model saved in
            // checkPermiss. An interrupted request delivers no results.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                loadModel(currentModel);
            }
        }
    }

    @Override
    protected View onCreateView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.listview, null);
        recyclerView = view.findViewById(R.id.recyclerView);

        view.findViewById(R.id.back).setOnClickListener(view1 -> {
            getParentFragmentManager().popBackStack();
        });
        view.findViewById(R.id.top).setVisibility(topFlag ? View.VISIBLE : View.GONE);
        RecyclerView listView = view.findViewById(R.id.list);
        TextView title = view.findViewById(R.id.title);
        // The name and the English name sit on two lines. For example, "ABC" and "Bone" give
        // "ABC\nBone", of length 8.
        SpannableString spannableString = new SpannableString(String.format("%s\n%s", model3D.getName(), model3D.getEname()));
        // The span runs from the name's length to the end, so 3 to 8 in that example. This greys
        // the newline and the English name, and the next span shrinks them to 0.6 size.
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.qmui_config_color_gray_8)), model3D.getName().length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new RelativeSizeSpan(0.6f), model3D.getName().length(), spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(spannableString);
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        leftAdapter.setOnItemClickListener(new BaseRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Clears the first other item found selected. If none is found, for instance when
                // the already selected item is tapped again, select stays false and the tap
                // changes nothing.
                boolean select = false;
                for (int i = 0; i < leftAdapter.getItemCount(); i++) {
                    if (i == position) {
                        continue;
                    }
                    if (leftAdapter.getItem(i).isSelect()) {
                        leftAdapter.getItem(i).setSelect(false);
                        select = true;
                        break;
                    }
                }
                if (!select) {
                    return;
                }
                // The selection is set on the model's child at the tapped position, and that
                // child's children become the new tree.
                model3D.getChilds().get(position).setSelect(true);
                List<Model3D> list = model3D.getChilds().get(position).getChilds();
                initData(list);
                leftAdapter.notifyDataSetChanged();
                // Stops any download in progress when the category changes.
                DownloadManager.getInstance().cancel();
            }
        });
        listView.setAdapter(leftAdapter);
        if (leftFlag) {
            leftAdapter.addAll(model3D.getChilds());
            // Clears the first child still marked as selected, then selects child 0 and shows its
            // subtree. With no children, the main list is left without an adapter.
            if (model3D.getChilds().size() > 0) {
                for (int i = 0; i < model3D.getChilds().size(); i++) {
                    if (model3D.getChilds().get(i).isSelect()) {
                        model3D.getChilds().get(i).setSelect(false);
                        break;
                    }
                }
                model3D.getChilds().get(0).setSelect(true);
                initData(model3D.getChilds().get(0).getChilds());
            }
        } else {
            initData(model3D.getChilds());
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both the current tree adapter and the shared DownloadManager are torn down with the
        // fragment.
        if (treeAdapter != null) {
            treeAdapter.onDestroy();
        }
        DownloadManager.getInstance().destroy();
    }

    private void initData(List<Model3D> model3DS) {
        // A null list becomes an empty one, so the tree shows no rows instead of failing.
        if (model3DS == null) {
            model3DS = new ArrayList<>();

        }
        // The previous adapter gets onDestroy before it is replaced.
        if (treeAdapter != null) {
            treeAdapter.onDestroy();

        }
        treeAdapter = new TreeAdapter(model3DS, getActivity());
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(treeAdapter);
        treeAdapter.setChildListener(new TreeAdapter.ItemListener() {
            @Override
            public void showToast(int id) {
                // Routes the adapter's message through the fragment's showToast, anchored on the
                // tree list.
                TreeFragment.this.showToast(recyclerView, id);
            }

            @Override
            public void delete(final Model3D model, final ImageView view) {
                new QMUIDialog.MessageDialogBuilder(getContext())
                        .setMessage(R.string.delete_model)
                        .setCancelable(false)
                        .addAction(0, "NO", QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                            dialog.dismiss();
                        }).addAction(0, "YES", QMUIDialogAction.ACTION_PROP_POSITIVE, (dialog, index) -> {
                    // Deletes the same file that loadModel looks for, under the base path plus the
                    // model's relative path, and resets the icon to the download image.
                    FileUtils.deleteFile(new File(FileUtils.getBasePath(), model.getModel()));
                    view.setImageResource(R.mipmap.download);
                    dialog.dismiss();
                }) .create().show();

            }
            @Override
            public void onClick(View view) {
                // The tapped row's Model3D is read from the view tag stored under the key
                // R.mipmap.ic_launcher.
                Model3D model = (Model3D) view.getTag(R.mipmap.ic_launcher);
                if (!TextUtils.isEmpty(model.getModel())) {
                    // The match is case-sensitive, so "a.PNG" goes down the model path. A png is
                    // shown from the remote URL without any permission check.
                    if(model.getModel().endsWith("png")){
                        ImgFragment fragment = new ImgFragment();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("data", model);
                        bundle.putString("model", ApiClient.MODELS_URL + model.getModel());
                        fragment.setArguments(bundle);

                        // Replacing the root container and adding to the back stack lets the back
                        // button return to this tree.
                        getParentFragmentManager().beginTransaction().replace(R.id.root, fragment, "second").addToBackStack("second").commit();

                    }else {
                        checkPermiss(model);

                    }
                } else {
                    TreeFragment.this.showToast(recyclerView, R.string.model_empty);
                }

            }
        });
    }

    /**
     * If either storage permission is missing, both are requested under code 101 and the model is
     * saved for the result. Otherwise the model opens at once.
     */
    private void checkPermiss(Model3D model) {
        if ((ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED)) {
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
            currentModel = model;
        } else {
            loadModel(model);
        }
    }
    /**
     * Splits the model path at the last '/'. For example, "bone/femur/a.obj" gives the folder
     * "bone/femur" and the file name "a.obj". A path with no '/' shows the download-failed message
     * and stops.
     */
    private void loadModel(Model3D model) {
        String m = model.getModel();
        int index = m.lastIndexOf("/");
        if (index < 0) {
            showToast(recyclerView, R.string.down_fail);
            return;
        }
        String fileName = m.substring(index + 1);
        String filePath = m.substring(0, index);
        File file = new File(FileUtils.getBasePath(), filePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = new File(file, fileName);
        // A zero-length file counts as missing. In that case only the download message is shown,
        // and no download starts here.
        if (f.exists() && f.length() > 0) {
            ModelFragment fragment = new ModelFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", model);
            bundle.putString("model", f.getAbsolutePath());
            fragment.setArguments(bundle);
            getParentFragmentManager().beginTransaction().replace(R.id.root, fragment, "second").addToBackStack("second").commit();
        } else {
            showToast(recyclerView, R.string.download);
        }
    }

}
