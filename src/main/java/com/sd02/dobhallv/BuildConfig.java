package com.sd02.dobhallv;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.sd02.ydgjv";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "app_ydgj";
  public static final int VERSION_CODE = 2;
  public static final String VERSION_NAME = "1.1.3.260116";
  public static final String mainAgentId = "4999364";
  public static final int localGameMaid = 4999358;
  public static final int localGameCid = 1227;
  public static final String website = "http://www.sportsite.example";
  public static final int jsonFileVersion = 1;
  public static final String xml = "ydgjandroid.xml";
  public static final String logo = "bg_main_page_top_logo_ydgj";
  public static final String splashBg = "bg_splash_ydgj";
  public static final String pmtiyuyuansheng = "pmtiyuyuansheng";
  public static final String fbtiyuyuansheng = "fbtiyuyuansheng";
  public static final String caipiao = "caipiao";
  public static final String caipiaoquanbu = "caipiaoquanbu";
  public static final String buyu = "buyu";
  public static final String buyupingtai = "buyupingtai";
  public static final String dianzi = "dianzi";
  public static final String dianzipingtai = "dianzipingtai";
  public static final String zhenrenquanbu = "zhenrenquanbu";
  public static final String zhenrenpingtai = "zhenrenpingtai";
  public static final String dianjing = "dianjing";
  public static final String zhenrenshixun = "zhenrenshixun";
  public static final String qipaidating = "qipaidating";
  public static final String qipai = "qipai";
  public static final String tiyu = "tiyu";
  public static final String caipiaopingtai = "caipiaopingtai";
  public static final String openIdName = "_ydgj";
}
