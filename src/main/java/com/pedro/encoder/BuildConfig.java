package com.pedro.encoder;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.pedro.encoder";
  public static final String BUILD_TYPE = "release";
}
