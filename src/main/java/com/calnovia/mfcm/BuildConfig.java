package com.calnovia.mfcm;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calnovia.mfcm";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "12.0";
    public static final int VERSION_CODE = 98;
}
