package com.obritra.heroesandcastles2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.obritra.heroesandcastles2";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pvr";
  public static final int VERSION_CODE = 101064;
  public static final String VERSION_NAME = "1.01.06.4";

  public static final int TEXTURETYPE = 4;

  public static final boolean MALI_GPU_DEBUG_ENABLED = false;
  public static final String OTHER_LANGUAGES = "";
  public static final String CHARTBOOST_ID = "";
  public static final String CHARTBOOST_SIGNATURE = "";
  public static final String HEYZAP_ID = "";
}
