package de.jallevan.app.mifid;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.jallevan.app.mifid";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2023101701;
  public static final String VERSION_NAME = "1.0.10";
}
