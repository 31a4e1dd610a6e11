/*
 * Lazily created singleton that downloads model files with Retrofit and tracks each active
 * download by entry id in downloadMap. beginDownload prepares the target path under
 * FileUtils.getBasePath() and creates a Download holding the call and the row's progress text and
 * icon. It then registers the Download and enqueues the call. The response is written to disk on
 * the callback executor's pool threads, and progress, success and failure reach the views through
 * posts to mHandler. With no Handler set, through setHandler or after destroy(), a running
 * download fails at its first chunk.
 */
package com.cn.zenvalio.boneapp.utils;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn.zenvalio.boneapp.R;
import com.cn.zenvalio.boneapp.api.ApiClient;
import com.cn.zenvalio.boneapp.api.DownloadService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownloadManager {
    /**
     * Number of bytes requested by each read from the response stream before the bytes are written
     * to the file.
     */
    private static int sBufferSize = 8192;
    /**
     * Keyed by entry id. An entry lives from beginDownload until it is removed on success or
     * failure or cleared by cancel or destroy, and isDownload reports exactly this.
     */
    private Map<Integer, Download> downloadMap = new HashMap<>();
    /**
     * Callbacks run on a fixed pool of five threads, not the main thread, so every view change
     * below goes through mHandler.
     */
    DownloadService service =
            new Retrofit.Builder()
                    .baseUrl(ApiClient.MODELS_URL)
                    .callbackExecutor(Executors.newFixedThreadPool(5))
                    .build().create(DownloadService.class);
    private Handler mHandler;

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Unlike cancel(), this also drops the Handler, so a download still writing stops at its next
     * chunk through fail(), which then skips the UI reset.
     */
    public void destroy() {
        mHandler = null;
        for (Download d : downloadMap.values()) {
            d.responseBodyCall.cancel();
        }
        downloadMap.clear();
    }

    /**
     * Cancels and forgets every call but keeps the Handler, so every row then reads as not
     * downloading.
     */
    public void cancel() {
        for (Download d : downloadMap.values()) {
            d.responseBodyCall.cancel();
        }
        downloadMap.clear();
    }

    private DownloadManager() {
    }

    private static DownloadManager instance;

    /**
     * Created on the first call; every later call returns the same instance.
     */
    public static DownloadManager getInstance() {
        if (instance == null) instance = new DownloadManager();
        return instance;

    }


    public boolean isDownload(int id) {
        return downloadMap.containsKey(id);
    }

    /**
     * Points an active download at the views of a newly bound row so its progress reaches the
     * visible row; ids that are not downloading are ignored.
     */
    public void put(int id, TextView textView, ImageView view) {
        if (downloadMap.containsKey(id)) {
            downloadMap.get(id).textView = textView;
            downloadMap.get(id).imgView = view;

        }
    }

    /**
     * The model string is a relative path: the part before the last '/' becomes directories under
     * the base path and the rest is the file name. For example, "a/b/m.obj" is saved as
     * base/a/b/m.obj, and the same string is passed to service.download.
     */
    public void beginDownload(int id, TextView textView, ImageView view, String model) {
        int index = model.lastIndexOf("/");
        // A path without '/' starts nothing and leaves the views unchanged.
        if (index < 0) {
            return;
        }
        final Download d = new Download();
        d.textView = textView;
        d.imgView = view;
        String fileName = model.substring(index + 1);
        String path = model.substring(0, index);
        File file = new File(FileUtils.getBasePath(), path);
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(file, fileName);
        // Any earlier copy at this path is deleted before the new request is sent.
        if (file.exists()) {
            file.delete();
        }
        d.responseBodyCall = service.download(model);
        d.id = id;
        d.filePath = file.getAbsolutePath();
        // The download is registered before the call starts, so isDownload is already true when
        // the row is next bound.
        downloadMap.put(id, d);
        textView.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
        d.begin();
    }

    /**
     * State for one download: currentLength counts the bytes written so far, and put() may swap
     * the views while the download runs.
     */
    private class Download {
        long currentLength = 0L;
        Call<ResponseBody> responseBodyCall;
        ImageView imgView;
        TextView textView;
        int id;
        String filePath;

        /**
         * Deletes the partial file on the calling thread, then on the main thread drops the entry
         * and restores the download icon with a hidden "...%" text.
         */
        void fail() {
            FileUtils.deleteFile(new File(filePath));
            // Read once, as destroy() may clear the field from the main thread meanwhile.
            Handler handler = mHandler;
            if (handler == null) return;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    responseBodyCall.cancel();
                    downloadMap.remove(id);
                    imgView.setVisibility(View.VISIBLE);
                    imgView.setImageResource(R.mipmap.download);
                    textView.setText("...%");
                    textView.setVisibility(View.INVISIBLE);
                }
            });
        }

        void begin() {
            responseBodyCall.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                    // Retrofit returns a null body for non-2xx responses, and that case is handled
                    // as a failure.
                    if (response.body() == null) {
                        fail();
                        return;
                    }
                    InputStream is = response.body().byteStream();
                    final File file = new File(filePath);
                    if (!file.exists()) {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            fail();
                            return;
                        }
                    }
                    OutputStream os = null;
                    try {
                        os = new BufferedOutputStream(new FileOutputStream(file));
                        byte data[] = new byte[sBufferSize];
                        int length;
                        // Each chunk of up to sBufferSize bytes is written and counted, and a
                        // progress update is posted after each one.
                        while ((length = is.read(data, 0, data.length)) != -1) {
                            os.write(data, 0, length);
                            currentLength += length;
                            Handler handler = mHandler;
                            if (handler == null) {
                                fail();
                                return;
                            }
                            // Without a content length (-1) the text stays "...%".
                            if (response.body().contentLength() > 0) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The percentage is bytes written over the content length, so
                                    // 3,000,000 of 12,000,000 shows "...25%". The multiplication
                                    // by 100 happens first, in long arithmetic, so the result is
                                    // not cut to 0.
                                    textView.setText(String.format("...%s%%", (int) (currentLength * 100 / response.body().contentLength())));
                                }
                            });
                        }

                        // On success the entry is dropped on the main thread, where downloadMap is
                        // read, and the icon switches to delete.
                        Handler handler = mHandler;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    downloadMap.remove(id);
                                    textView.setVisibility(View.INVISIBLE);
                                    imgView.setVisibility(View.VISIBLE);
                                    imgView.setImageResource(R.mipmap.delete);

                                }
                            });
                        }

                    } catch (IOException e) {
                        // Any read or write error deletes the partial file and resets the row
                        // through fail().
                        e.printStackTrace();
                        //下载失败
                        fail();
                    } finally {
                        // Both streams are closed on every exit from the write loop, including the
                        // early return when the Handler is gone.
                        try {
                            is.close();
                        } catch (final IOException e) {
                            e.printStackTrace();
                        }
                        try {
                            if (os != null) os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    fail();
                }
            });
        }
    }


}
