/*
 * Hosts a four-page tab screen as a QMUIFragmentActivity and loads the 3D model list from the API
 * into model3DS, falling back to a JSON copy kept in default SharedPreferences. checkPermiss
 * records currentModel and makes sure storage permission is held before loadModel runs. loadModel
 * either shows a png in ImgFragment or downloads the file through DownloadUtil. Download callbacks
 * post messages to mHandler, and handleMessage drives the progress overlay and calls open when the
 * file is ready. Detail screens are pushed on the back stack under the name "second", which the
 * tab buttons pop before switching pages.
 */
package com.cn.zenvalio.boneapp.fragment;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.api.ApiInterface;
import com.cn.zenvalio.boneapp.api.Repo;
import com.cn.zenvalio.boneapp.fragment.tab.AboutNewFragment;
import com.cn.zenvalio.boneapp.fragment.tab.HelpFragment;
import com.cn.zenvalio.boneapp.fragment.tab.MainFragment;
import com.cn.zenvalio.boneapp.fragment.tab.SearchFragment;
import com.cn.zenvalio.boneapp.model.Model3D;
import com.cn.zenvalio.boneapp.utils.DownloadListener;
import com.cn.zenvalio.boneapp.utils.DownloadUtil;
import com.cn.zenvalio.boneapp.utils.FileUtils;
import com.cn.zenvalio.boneapp.utils.UpdateApk;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qmuiteam.qmui.arch.QMUIFragmentActivity;
import com.qmuiteam.qmui.layout.QMUIFrameLayout;
import com.qmuiteam.qmui.widget.QMUIEmptyView;
import com.qmuiteam.qmui.widget.QMUIProgressBar;
import com.qmuiteam.qmui.widget.QMUIViewPager;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class HomeFragment extends QMUIFragmentActivity implements View.OnClickListener, Handler.Callback {

    /**
     * Message codes passed from the download listener to handleMessage through mHandler.
     */
    public static final int DOWNLOAD_START = 0;
    public static final int DOWNLOAD_PROGRESS = 1;
    public static final int DOWNLOAD_SUCCESS = 2;
    public static final int DOWNLOAD_FAIL = 3;
    /**
     * Model list shared with the tab pages; requestData clears and refills it, from the server or
     * the cache, before telling MainFragment that loading finished.
     */
    public List<Model3D> model3DS = new ArrayList<>();
    /**
     * Tab labels in pager order: indexes 0 to 3 hold button2, button3, button4 and button1,
     * matching the page each button selects, so choose(i) highlights the label of page i.
     */
    private List<TextView> views = new ArrayList<>();
    private List<QMUIFrameLayout> mPages;
    private QMUIViewPager pager;
    private QMUIEmptyView emptyView;
    /**
     * Download in flight, or null; loadModel cancels any earlier one before starting another, and
     * the listener clears it on finish or failure.
     */
    Call<ResponseBody> downloadCall;
    private Handler mHandler;
    /**
     * Model being opened, kept so the permission callback and open can use it after checkPermiss
     * returns.
     */
    private Model3D currentModel;
    /**
     * Target file of the latest download, deleted when that download fails or is cancelled.
     */
    File modelFile;
    SharedPreferences sp;

    public void setBack(boolean isBack) {
    }

    /**
     * Entry point for opening a model: loads at once when both storage permissions are held,
     * otherwise asks for them under request code 101 and lets onRequestPermissionsResult resume
     * with currentModel.
     */
    public void checkPermiss(Model3D model) {
        currentModel = model;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        ) {
            loadModel(model);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 101);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // Indexes 0 and 1 follow the order the two permissions were requested in under code
            // 101. An interrupted request delivers no results.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                loadModel(currentModel);
            }
        } else if (requestCode == 103) {
            // Code 103 is the startup request for write access; the update check runs here only
            // once it is granted, the same check onCreate runs when access is already held.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                UpdateApk update = new UpdateApk(this, ApiClient.MODELS_URL + "vendor-update.xml");
                update.checkAPP(false);
            }

        }
    }

    /**
     * A path ending in png is shown straight from the server URL without downloading. Any other
     * path is split at its last slash into a folder and a file name under FileUtils.getBasePath();
     * for example "bone/arm/femur.obj" gives folder "bone/arm" and file "femur.obj". A file that
     * already exists with nonzero length is opened directly, otherwise it is downloaded.
     */
    private void loadModel(Model3D model) {

        String down = model.getModel();
        if (down.endsWith("png")) {
            ImgFragment fragment = new ImgFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("data", model);
            bundle.putString("model", ApiClient.MODELS_URL + model.getModel());
            fragment.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().replace(
                    R.id.root,
                    fragment, "second").addToBackStack("second").commit();
            return;
        }
        int index = down.lastIndexOf("/");
        // A path with no slash or with a ".." segment is refused, so the file cannot land outside
        // the base folder.
        if (index < 0 || !isRelativeInside(down)) {
            showToast(pager, R.string.down_fail);
            return;
        }
        String name = down.substring(index + 1);
        String folder = down.substring(0, index);

        File dir = new File(FileUtils.getBasePath(), folder);
        if (!dir.exists()) {
            dir.mkdirs();
        }


        modelFile = new File(dir, name);
        // A zero-length file falls through and is downloaded again to the same path.
        if (modelFile.exists()) {
            if (modelFile.length() > 0) {
                open(modelFile.getAbsolutePath());
                return;
            }

        }
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
        }
        // Listener callbacks only post messages to mHandler, so all view updates run in
        // handleMessage on the thread that created mHandler in onCreate.
        downloadCall = DownloadUtil.download(down, ApiClient.MODELS_URL,
                modelFile.getAbsolutePath(),
                new DownloadListener() {
                    @Override
                    public void onStart() {
                        mHandler.obtainMessage(DOWNLOAD_START).sendToTarget();
                    }

                    @Override
                    public void onProgress(int currentLength) {
                        mHandler.obtainMessage(DOWNLOAD_PROGRESS, currentLength).sendToTarget();
                    }

                    @Override
                    public void onFinish(String localPath) {
                        mHandler.obtainMessage(DOWNLOAD_SUCCESS, localPath).sendToTarget();
                        downloadCall = null;
                    }

                    @Override
                    public void onFail(String errorInfo) {
                        // Removes the file of the failed download so a later attempt does not find
                        // it with content and open it.
                        if (modelFile.exists()) {
                            modelFile.delete();
                        }
                        mHandler.obtainMessage(DOWNLOAD_FAIL).sendToTarget();
                        downloadCall = null;
                    }
                });
    }

    /**
     * Splits on both slash and backslash and rejects the path if any segment is exactly "..":
     * "a/../b" fails, while "a/..b" passes.
     */
    private static boolean isRelativeInside(String path) {
        for (String part : path.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pushes ModelFragment over R.id.root with the local path and currentModel, named "second" so
     * the tab buttons can pop it.
     */
    private void open(String uri) {
        ModelFragment fragment = new ModelFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("data", currentModel);
        bundle.putString("model", uri);
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(
                R.id.root,
                fragment, "second").addToBackStack("second").commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handler(this) binds to the looper of the thread running onCreate and delivers messages
        // to handleMessage.
        mHandler = new Handler(this);
        mPages = new ArrayList<>();
        // The pages are views held in mPages in tab order; MainFragment and SearchFragment also
        // get a reference back to this activity.
        MainFragment mainFragment = new MainFragment(this);
        mainFragment.fragment = this;
        mPages.add(mainFragment);
        SearchFragment searchFragment = new SearchFragment(this);
        searchFragment.fragment = this;
        mPages.add(searchFragment);
        AboutNewFragment aboutFragment = new AboutNewFragment(this);

        mPages.add(aboutFragment);
        HelpFragment helpFragment = new HelpFragment(this);
        mPages.add(helpFragment);
        setContentView(R.layout.tab);
        findViewById(R.id.button0).setOnClickListener(this);
        findViewById(R.id.button2).setOnClickListener(this);
        findViewById(R.id.button3).setOnClickListener(this);
        findViewById(R.id.button4).setOnClickListener(this);
        findViewById(R.id.button1).setOnClickListener(this);
        views.add(findViewById(R.id.button2));
        views.add(findViewById(R.id.button3));
        views.add(findViewById(R.id.button4));
        views.add(findViewById(R.id.button1));
        // Highlights the first tab to match the pager's initial page 0.
        choose(0);
        pager = findViewById(R.id.pager);
        // Pages change only through the tab buttons; swiping is off.
        pager.setSwipeable(false);
        pager.setAdapter(mPagerAdapter);
        emptyView = findViewById(R.id.load);
        progressBar = findViewById(R.id.circleProgressBar);

        progressBar.setQMUIProgressBarTextGenerator(new QMUIProgressBar.QMUIProgressBarTextGenerator() {
            @Override
            public String generateText(QMUIProgressBar progressBar, int value, int maxValue) {
                return value + "%";
            }
        });

        // Swallow clicks so the download overlay blocks the views beneath it
        ((View) progressBar.getParent()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // requestData uses emptyView, so it must run after the findViewById calls above.
        requestData();
        // At startup only write access is requested, under code 103; the update check runs now if
        // access is already granted, or later from onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 103);
        } else {
            UpdateApk update = new UpdateApk(this, ApiClient.MODELS_URL + "vendor-update.xml");
            update.checkAPP(false);
        }
    }

    /**
     * Shows the loading view and fetches the model list asynchronously. On a body with code 200
     * the list is stored and cached as JSON under "data"; otherwise the cached JSON is read,
     * defaulting to "[]", which gives an empty list.
     */
    public void requestData() {
        emptyView.setLoadingShowing(true);

        ApiInterface apiService = ApiClient.getApiClient().create(ApiInterface.class);
        Call<Repo<List<Model3D>>> call = apiService.models();
        call.enqueue(new Callback<Repo<List<Model3D>>>() {

            @Override
            public void onResponse(Call<Repo<List<Model3D>>> call, Response<Repo<List<Model3D>>> response) {

                // Any exception in this block is dropped; an HTTP error, with no body, loads the
                // cache. MainFragment is still told in finally that loading finished.
                try {
                    emptyView.hide();
                    model3DS.clear();
                    Gson gson = new Gson();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this);
                    if (response.body() != null && response.body().code == 200) {
                        model3DS.addAll(response.body().obj);
                        String d = gson.toJson(response.body().obj);
                        // commit writes synchronously, so the cache is saved before loadFinish is
                        // called in finally.
                        sp.edit().putString("data", d).commit();
                    } else {
                        String data = sp.getString("data", "[]");
                        List<Model3D> d = gson.fromJson(data, new TypeToken<List<Model3D>>() {
                        }.getType());
                        model3DS.addAll(d);
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        ((MainFragment) mPages.get(0)).loadFinish();
                    } catch (Exception e) {
                    }
                }
            }

            // Network failure takes the same cache path as a non-200 response; here only the
            // loadFinish call sits inside a try.
            @Override
            public void onFailure(Call<Repo<List<Model3D>>> call, Throwable t) {
                emptyView.hide();
                Gson gson = new Gson();
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(HomeFragment.this);
                String data = sp.getString("data", "[]");

                List<Model3D> d = gson.fromJson(data, new TypeToken<List<Model3D>>() {
                }.getType());
                model3DS.clear();
                model3DS.addAll(d);
                try {
                    ((MainFragment) mPages.get(0)).loadFinish();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows an info tip and dismisses it after 1000 ms; container is used only to post the delayed
     * dismiss, and any exception from dismiss is ignored.
     */
    public void showToast(View container, String message) {
        QMUITipDialog dialog = new QMUITipDialog.Builder(this).setIconType(QMUITipDialog.Builder.ICON_TYPE_INFO).setTipWord(message).create();
        dialog.show();
        container.postDelayed(() -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
            }

        }, 1000);
    }

    public void showToast(View container, int message) {
        showToast(container, getString(message));
    }

    /**
     * Serves the views in mPages directly as pager pages; each page object is the view itself,
     * which isViewFromObject relies on.
     */
    private PagerAdapter mPagerAdapter = new PagerAdapter() {

        // Stays 0 until notifyDataSetChanged first runs; while it is 0, getItemPosition reports
        // POSITION_NONE, so the pager drops and re-adds every page on a refresh.
        private int mChildCount = 0;

        @Override
        public int getCount() {
            return mPages.size();
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            QMUIFrameLayout page = mPages.get(position);
            container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            if (mChildCount == 0) {
                return POSITION_NONE;
            }
            return super.getItemPosition(object);
        }

        @Override
        public void notifyDataSetChanged() {
            mChildCount = getCount();
            super.notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    };


    /**
     * button0 goes back one detail screen, or asks to exit when none is open. The other buttons
     * pop every "second" entry and switch to their page without animation; button2 and button4
     * also cancel an active download.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button0:
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    onBackPressed();
                }
                break;
            case R.id.button1:
                for (Fragment e : getSupportFragmentManager().getFragments()) {
                    // A flags value of -1 has every bit set, including the inclusive flag, so the
                    // "second" entry itself is popped as well.
                    getSupportFragmentManager().popBackStack("second", -1);
                }
                setBack(false);
                pager.setCurrentItem(3, false);
                choose(3);
                break;
            case R.id.button2:
                cancelDownload();
                setBack(false);
                for (Fragment e : getSupportFragmentManager().getFragments()) {
                    getSupportFragmentManager().popBackStack("second", -1);
                }
                pager.setCurrentItem(0, false);
                choose(0);
                break;
            case R.id.button3:
                for (Fragment e : getSupportFragmentManager().getFragments()) {
                    getSupportFragmentManager().popBackStack("second", -1);
                }
                setBack(false);
                pager.setCurrentItem(1, false);
                choose(1);
                break;
            case R.id.button4:
                cancelDownload();
                for (Fragment e : getSupportFragmentManager().getFragments()) {
                    getSupportFragmentManager().popBackStack("second", -1);
                }
                setBack(false);
                pager.setCurrentItem(2, false);
                choose(2);
                break;
        }
    }

    /**
     * Hides the progress overlay in every case, but deletes modelFile only when a download was
     * still active, so a finished file is kept.
     */
    private void cancelDownload() {
        ((View) progressBar.getParent()).setVisibility(View.GONE);
        if (downloadCall != null) {
            downloadCall.cancel();
            downloadCall = null;
            if (modelFile.exists()) {
                modelFile.delete();
            }
        }
    }

    QMUIProgressBar progressBar;

    /**
     * START resets the bar to 0 and shows the overlay; PROGRESS sets the value from msg.obj;
     * SUCCESS opens the saved path and hides the overlay; FAIL shows a tip and hides it. Any other
     * code returns false.
     */
    @Override
    public boolean handleMessage(@NonNull Message msg) {
        if (msg.what == DOWNLOAD_START) {
            progressBar.setProgress(0);
            ((View) progressBar.getParent()).setVisibility(View.VISIBLE);
            return true;
        } else if (msg.what == DOWNLOAD_PROGRESS) {

            // msg.obj carries the int from onProgress, boxed by obtainMessage, and the bar's text
            // generator renders it as a percentage.
            progressBar.setProgress((Integer) msg.obj, false);
            return true;
        } else if (msg.what == DOWNLOAD_SUCCESS) {
            open((String) msg.obj);
            ((View) progressBar.getParent()).setVisibility(View.GONE);
            return true;
        } else if (msg.what == DOWNLOAD_FAIL) {
            showToast(emptyView, R.string.down_fail);
            ((View) progressBar.getParent()).setVisibility(View.GONE);
            return true;
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an active download and deletes its file when the activity is destroyed.
        cancelDownload();
    }

    /**
     * Going back at the top level asks for confirmation in a dialog that cannot be cancelled; YES
     * cancels any download before finishing, NO only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        new QMUIDialog.MessageDialogBuilder(this)
                .setMessage(R.string.exit).setCancelable(false)
                .addAction(0, "NO", QMUIDialogAction.ACTION_PROP_NEGATIVE, (dialog, index) -> {
                    dialog.dismiss();
                })
                .addAction(0, "YES", QMUIDialogAction.ACTION_PROP_POSITIVE, (dialog, index) -> {
                    dialog.dismiss();
                    cancelDownload();
                    finish();
                }).create().show();
    }

    /**
     * Colours the label at index select black and the rest gray; select is a pager index, using
     * the order in views.
     */
    private void choose(int select) {
        for (int i = 0; i < views.size(); i++) {

            if (select == i) {
                views.get(i).setTextColor(ContextCompat.getColor(HomeFragment.this, R.color.qmui_config_color_black));
            } else {
                views.get(i).setTextColor(ContextCompat.getColor(HomeFragment.this, R.color.qmui_config_color_gray_5));
            }
        }
    }
}
