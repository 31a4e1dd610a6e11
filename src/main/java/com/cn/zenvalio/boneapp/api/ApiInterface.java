/*
 * Declares Retrofit GET endpoints: two return lists of 3D models wrapped in a Repo envelope, and
 * one returns a bare list of carousel image entries.
 */
package com.cn.zenvalio.boneapp.api;

import com.cn.zenvalio.boneapp.model.ImageData;
import com.cn.zenvalio.boneapp.model.Model3D;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

public interface ApiInterface {
    @GET("model/models")
    Call<Repo<List<Model3D>>> models();//所有模型
    @GET("model/orthmedModels")
    Call<Repo<List<Model3D>>> orthmedModels();
    @GET("models/banner.json")
    Call<List<ImageData>> banner();//轮播图
}
