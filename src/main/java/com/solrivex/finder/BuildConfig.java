package com.solrivex.finder;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.solrivex.finder";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "3.7.3";
    public static final int VERSION_CODE = 53;
}
