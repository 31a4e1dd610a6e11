package com.cn.zenvalio.boneapp.utils;

import android.text.TextUtils;

import com.cn.zenvalio.boneapp.MyApp;

import java.io.File;

public class FileUtils {
    /**
     * Folder under which models are saved at their relative paths, and the update's apk in
     * "download".
     */
    public static File getBasePath() {
        return MyApp.getInstance().getExternalFilesDir(null);
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Whether the model at this relative path has been downloaded; an empty path names no file.
     */
    public static boolean exist(String model) {
        return !TextUtils.isEmpty(model) && new File(getBasePath(), model).exists();
    }
}
