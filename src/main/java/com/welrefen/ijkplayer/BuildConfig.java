package com.welrefen.ijkplayer;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.welrefen.ijkplayer";
    public static final String BUILD_TYPE = "release";
}
