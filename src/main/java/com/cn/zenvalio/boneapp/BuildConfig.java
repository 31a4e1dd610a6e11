package com.cn.zenvalio.boneapp;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.trauson.trauson";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String FLAVOR = "trauson";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "2.81";
}
