/*
 * Callbacks for a download's start, integer progress, finished path and failure.
 */
package com.cn.zenvalio.boneapp.utils;

public interface DownloadListener {
    void onStart();
    void onProgress(int p);
    void onFinish(String path);
    void onFail(String msg);
}
