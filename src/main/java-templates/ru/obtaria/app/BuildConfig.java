package ru.obtaria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.obtaria.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "0.2.0";
  public static final String OBTARIA_API = "${obtaria.api}";
  public static final String OBTARIA_UPDATES = "${obtaria.updates}";
  public static final String OBTARIA_UPDATE_KEY = "${obtaria.update.key}";
}
