package com.live.xczb;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.live.xczb";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 614;
  public static final String VERSION_NAME = "4.9.141";
  public static final String UTSVersion = "43363146334441";
  public static final String OAK = "YOUR_APP_KEY";

}
