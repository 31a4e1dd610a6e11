/*
 * Downloads one file over HTTP to a local path and reports start, progress, failure or completion
 * to a DownloadListener. download builds a Retrofit service on the shared client, enqueues the
 * request and returns the call. Retrofit hands the response to the WRITER pool, where writeFile
 * streams the body to disk in BUFFER_SIZE chunks. Each download ends in one onFail or one
 * onFinish.
 */
package com.cn.zenvalio.boneapp.utils;

import com.cn.zenvalio.boneapp.api.DownloadService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DownloadUtil {
    private static final int BUFFER_SIZE = 8192;
    /** Writes the files off the main thread; one pool serves every download. */
    private static final Executor WRITER = Executors.newCachedThreadPool();
    /** One client, with its connection pool and threads, serves every download. */
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /**
     * Downloads baseUrl + path into filePath. The listener is called off the main thread, with the
     * progress in percent; cancelling the returned call ends the download through onFail.
     */
    public static Call<ResponseBody> download(String path, String baseUrl, final String filePath, final DownloadListener listener) {
        // A new Retrofit instance per call lets each download use its own base URL.
        // callbackExecutor makes the callbacks run on WRITER, so the blocking file write in
        // writeFile stays off the main thread.
        DownloadService service = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(CLIENT)
                .callbackExecutor(WRITER)
                .build().create(DownloadService.class);
        Call<ResponseBody> call = service.download(path);
        // onStart runs on the caller's thread before the request is queued, so it comes before any
        // progress or end callback.
        listener.onStart();
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!response.isSuccessful() || response.body() == null) {
                    listener.onFail("HTTP " + response.code());
                    return;
                }
                writeFile(response.body(), filePath, listener);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                listener.onFail(t.getMessage());
            }
        });
        return call;
    }

    private static void writeFile(ResponseBody body, String filePath, DownloadListener listener) {
        long total = body.contentLength();
        long current = 0;
        try (InputStream is = body.byteStream(); OutputStream os = new FileOutputStream(filePath)) {
            byte[] data = new byte[BUFFER_SIZE];
            int length;
            while ((length = is.read(data)) != -1) {
                os.write(data, 0, length);
                current += length;
                // contentLength is -1 when the server sends no length, so progress is skipped then
                // and no division by zero occurs; with 4096 of 8192 bytes read, the listener gets
                // 50.
                if (total > 0) {
                    listener.onProgress((int) (current * 100 / total));
                }
            }
        } catch (IOException e) {
            listener.onFail(e.getMessage());
            return;
        }
        // Reached only after the try block has closed both streams, so the file is complete when
        // onFinish runs.
        listener.onFinish(filePath);
    }
}
