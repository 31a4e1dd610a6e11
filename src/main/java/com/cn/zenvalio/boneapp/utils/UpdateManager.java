/*
 * Decides from the parsed update map whether a newer version exists and walks the user through
 * getting it. checkUpdate calls isUpdate, which compares the map's number with the installed
 * versionName and copies url, name, msg, size, update and web into fields. When it returns true,
 * showNoticeDialog offers either opening the web page or downloading in the app. A download shows
 * a progress dialog and runs DownloadApkThread, which writes the file into the download folder and
 * posts progress, finish or error messages to mHandler. mHandler then updates the dialog, launches
 * installApk or shows an alert. Fields such as progress, cancelUpdate, mSavePath and saveName are
 * shared between the download thread and the handler code.
 */
package com.cn.zenvalio.boneapp.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

public class UpdateManager {
    private String SOFT_UPDATE_TITLE = "软件更新";
    private String SOFT_UPDATE_INFO = "检测到新版本，立即更新吗？";
    /**
     * Default file name, replaced in isUpdate by the map's name entry.
     */
    private String saveName = "app.apk";
    private String mSavePath;
    private String appurl;
    private String web;
    private String msg = "";
    /**
     * Download percentage written by the download thread and read by mHandler when it handles
     * DOWNLOAD.
     */
    private int progress;
    /**
     * Set when the progress dialog is dismissed; the download loop checks it after each chunk and
     * stops writing.
     */
    private boolean cancelUpdate = false;
    /**
     * Parsed from the update entry; stays 0 when that entry is absent, empty or not an integer.
     */
    private int isMandatory = 0;
    /**
     * Expected size in bytes from the XML, used only when the server reports no content length.
     */
    private long size;


    private Context mContext;

    private ProgressDialog m_pDialog;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_ERROR = 3;
    HashMap<String, String> mHashMap;

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * builds this UpdateManager. UpdateApk builds it in onPostExecute, on the main thread, which
     * is why DownloadApkThread routes dialog and install work through these messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    m_pDialog.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    installApk();
                    break;
                case DOWNLOAD_ERROR:
                    // Posted for every IOException in DownloadApkThread, including the
                    // invalid-file-name case.
                    new AlertDialog.Builder(mContext).setTitle("提示").setMessage("无SD卡，无法下载更新!").show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 构造函数
     */
    public UpdateManager(Context context, HashMap<String, String> hashMap) {
        this.mContext = context;
        this.mHashMap = hashMap;
    }

    /**
     * 检测软件更新
     */
    public void checkUpdate(boolean flag) {
        // A dialog appears only when isUpdate finds a higher or different version.
        if (isUpdate()) {
            showNoticeDialog();
        }
    }


    /**
     * 检查软件是否有更新版本
     */
    private boolean isUpdate() {
        if (mHashMap != null) {
            String checkVersion = getVersionName(mContext);
            try {
                // Versions compare as floats: "1.2" against an installed "1.1" gives 1.2 > 1.1, so
                // this returns true, while "1.10" parses to 1.1 and ranks below "1.9". A null
                // number, or a name such as "1.2.3", throws and falls through to the string
                // comparison below.
                if (Float.parseFloat(mHashMap.get("number")) > Float.parseFloat(checkVersion)) {
                    appurl = mHashMap.get("url");
                    saveName = mHashMap.get("name");
                    msg = mHashMap.get("msg");
                    if (mHashMap.containsKey("size")) {
                        try {
                            // A malformed size leaves size at 0, so the download then relies only
                            // on the server's content length.
                            size = Long.parseLong(mHashMap.get("size"));
                        } catch (Exception e) {
                        }
                    }
                    if (TextUtils.isEmpty(msg)) {
                        msg = "";
                    }
                    if (mHashMap.containsKey("update") && !TextUtils.isEmpty(mHashMap.get("update"))) {
                        try {
                            isMandatory = Integer.parseInt(mHashMap.get("update"));
                        } catch (Exception e) {
                            isMandatory = 0;
                        }
                    }

                    if (mHashMap.containsKey("web")) {
                        web = mHashMap.get("web");
                    }
                    return true;
                }
            } catch (Exception e) {

                // Fallback for when either version is not a plain float: any textual difference
                // counts as an update, e.g. "1.2.3" against "1.2.4"; unlike the float branch, this
                // one does not read size.
                if (!mHashMap.get("number").equals(checkVersion)) {
                    appurl = mHashMap.get("url");
                    saveName = mHashMap.get("name");
                    msg = mHashMap.get("msg");

                    if (TextUtils.isEmpty(msg)) {
                        msg = "";
                    }
                    if (mHashMap.containsKey("update") && !TextUtils.isEmpty(mHashMap.get("update"))) {
                        try {
                            isMandatory = Integer.parseInt(mHashMap.get("update"));
                        } catch (Exception e1) {
                            isMandatory = 0;
                        }
                    }
                    if (mHashMap.containsKey("web")) {
                        web = mHashMap.get("web");
                    }
                    return true;
                }

            }

        }
        return false;
    }

    /**
     * 获取软件版本信息
     */
    private String getVersionName(Context context) {
        // Returned when the package lookup fails; "0" still parses as a float in isUpdate.
        String versionName = "0";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * 官方下载
     */
    private void webInstall() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // web comes from the XML. FLAG_ACTIVITY_NEW_TASK is needed because mContext is not
        // guaranteed to be an Activity.
        intent.setData(Uri.parse(web));
        mContext.startActivity(intent);

    }

    /**
     * 显示软件更新的对话框
     */
    public void showNoticeDialog() {
        try {
            QMUIDialog.MessageDialogBuilder dialogBuilder = new QMUIDialog.MessageDialogBuilder(mContext);
            dialogBuilder.setTitle(SOFT_UPDATE_TITLE);
            dialogBuilder.setMessage(SOFT_UPDATE_INFO +"\n" +msg);
            // Not cancelable, so the dialog closes only through one of its two actions.
            dialogBuilder.setCancelable(false);
            dialogBuilder.addAction("取消", new QMUIDialogAction.ActionListener() {
                @Override
                public void onClick(QMUIDialog dialog, int index) {
                    dialog.dismiss();
                }
            });
            dialogBuilder.addAction("更新", new QMUIDialogAction.ActionListener() {
                @Override
                public void onClick(QMUIDialog dialog, int index) {
                    // A non-empty web entry takes precedence: the browser route is used and this
                    // dialog stays open; otherwise the app downloads the file itself.
                    if (!TextUtils.isEmpty(web)) {
                        webInstall();
                    } else {
                        dialog.dismiss();
                        // The progress dialog must exist before the thread starts, because the
                        // thread and mHandler both use m_pDialog.
                        downApkDialog();
                        new DownloadApkThread().start();
                    }
                }
            });
            dialogBuilder.create().show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 下载对话框
     */
    private void downApkDialog() {
        m_pDialog = new ProgressDialog(mContext);
        m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        m_pDialog.setTitle("提示");
        m_pDialog.setMessage("正在更新中...");
        m_pDialog.setProgress(100);
        m_pDialog.setIndeterminate(false);
        m_pDialog.setCanceledOnTouchOutside(false);
        m_pDialog.show();
        // Any dismissal, including the one at the end of DownloadApkThread, sets cancelUpdate;
        // nothing in this class resets it.
        m_pDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelUpdate = true;
            }
        });

    }


    /**
     * 下载线程
     */
    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                String sdpath = FileUtils.getBasePath().getAbsolutePath() + "/";
                mSavePath = sdpath + "download";
                URL url = new URL(appurl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.connect();
                long length = conn.getContentLength();

                // 服务器未给出长度时使用XML中的size
                if (length <= 0) {
                    length = size;
                }
                InputStream is = conn.getInputStream();

                File file = new File(mSavePath);
                if (!file.exists()) {
                    // mkdir creates only the last path level, so the base path must already exist.
                    file.mkdir();
                }
                File apkFile = new File(mSavePath, saveName);
                // The canonical-path check rejects a name such as "../x.apk" that would resolve
                // outside the download folder; the thrown IOException is then reported as
                // DOWNLOAD_ERROR.
                if (!isInsideDir(file, apkFile)) {
                    is.close();
                    throw new IOException("Invalid file name: " + saveName);
                }
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                FileOutputStream fos = new FileOutputStream(apkFile);
                int count = 0;
                byte buf[] = new byte[4096];
                do {
                    int numread = is.read(buf);
                    count += numread;
                    // Example: count 2048000 of length 4096000 gives (2048000 / 4096000) * 100 =
                    // 50.
                    progress = (int) (((float) count / length) * 100);
                    mHandler.sendEmptyMessage(DOWNLOAD);
                    // read returns -1 at end of stream, and DOWNLOAD_FINISH then makes mHandler
                    // call installApk; a cancel ends the loop without that message.
                    if (numread <= 0) {
                        mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                        break;
                    }
                    fos.write(buf, 0, numread);
                } while (!cancelUpdate);
                fos.close();
                is.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
            }
            // Runs after success, cancel or error; dismissing also fires the listener that sets
            // cancelUpdate.
            if (m_pDialog != null && m_pDialog.isShowing()) {
                m_pDialog.dismiss();
            }
        }
    }

    /**
     * Appending the separator stops "/a/download" from matching "/a/downloads/x"; canonical paths
     * resolve ".." and symbolic links before the prefix test.
     */
    private static boolean isInsideDir(File dir, File target) throws IOException {
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return target.getCanonicalPath().startsWith(base);
    }

    /**
     * 安装APK文件
     */
    private void installApk() {
        // Rebuilds the path from fields the download thread set, and returns silently if no file
        // is there.
        File apkfile = new File(mSavePath, saveName);
        if (!apkfile.exists()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", apkfile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");

        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        mContext.startActivity(intent);
        // The cast fails when mContext is not an Activity; the empty catch ignores that, so the
        // screen flags are left as they were.
        try {
            ((Activity) mContext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception e) {
        }

    }
}
