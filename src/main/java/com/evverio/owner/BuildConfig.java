package com.evverio.owner;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.evverio.owner.hostedtest";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 31;
  public static final String VERSION_NAME = "1.17.2-test";
  public static final String API_BASE_URL = "https://backend.example/api/index.php";
}
