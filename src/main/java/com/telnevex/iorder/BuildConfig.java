package com.telnevex.iorder;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telnevex.iorder";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "iorder";
  public static final int VERSION_CODE = 210082;
  public static final String VERSION_NAME = "2.01.082";
  public static final String GIT_REVISION = "";
}
