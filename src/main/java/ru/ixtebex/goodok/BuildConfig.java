package ru.ixtebex.goodok;

import retrofit.RestAdapter;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "vodafone.goodok.ua";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1006;
  public static final String VERSION_NAME = "1.0.5";
  public static final String FB_GOODOK_AUTH_API_URL = "https://cms.goodok.example/api/andr/v1/";
  public static final String FB_GOODOK_AU_AUTH_API_URL = "https://cms.goodok.example/api/andr/v1/";
  public static final String FB_GOODOK_RU_AUTH_API_URL = "https://info.goodok-ru.example/fb/api/android/v1/";
  public static final String FB_GOODOK_TOP_CATEGORY = "Топ";
  public static final boolean FB_GOODOK_API_ALLOW_INVALID_SSL = true;
  public static final boolean FB_LOGGING_ENABLED = false;
  public static final RestAdapter.LogLevel FB_GOODOK_API_LOG_LEVEL = RestAdapter.LogLevel.FULL;
}
