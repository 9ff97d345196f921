package com.valdanor.pinduoduo.arch.quickcall;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.valdanor.pinduoduo.arch.quickcall";
    public static final String BUILD_TYPE = "release";
}
