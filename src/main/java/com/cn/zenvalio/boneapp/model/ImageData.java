package com.cn.zenvalio.boneapp.model;

/**
 * One banner entry: the image's address and the seq of the model that a click opens.
 */
public class ImageData {
    private String imgUrl;
    private String seq;

    public String getImgUrl() {
        return imgUrl;
    }

    public String getSeq() {
        return seq;
    }
}
