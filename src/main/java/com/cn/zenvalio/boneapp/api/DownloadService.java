/*
 * Retrofit call that fetches whatever URL it is given and returns the raw response body as a
 * stream.
 */
package com.cn.zenvalio.boneapp.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface DownloadService {
    @GET
    @Streaming //文件通过流的方式写入硬盘，保证内存不会因为大文件下载而OOM
    Call<ResponseBody> download(@Url String url);

}
