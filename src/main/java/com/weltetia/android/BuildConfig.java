package com.weltetia.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.weltetia.android.tv";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.1.1-tv";
  public static final String REMOTE_CONFIG_URL = "https://config-bucket.example/RemoteConfig.json";
  public static final String REMOTE_CONFIG_FALLBACK_URL = "https://update.app-vendor.example/api/android-client.json";
  public static final String UPDATE_MANIFEST_URL = "https://update.app-vendor.example/api/android-tv.json";
}
