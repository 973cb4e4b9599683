package ru.ixvono.distill;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.ixvono.distill";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "0.2.39";
  public static final String API_URL = "";
  public static final String SHOP_ORIGIN = "https://shop.example";
  public static final boolean BITRIX_CATALOG = false;
  public static final boolean ADS_ENABLED = false;
  public static final boolean LIVE_BANNERS = true;
  public static final String UPDATE_ORIGIN = "https://shop.example";
  public static final boolean PLAY_DISTRIBUTION = false;
}
