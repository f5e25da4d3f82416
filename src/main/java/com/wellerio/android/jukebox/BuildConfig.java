package com.wellerio.android.jukebox;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.wellerio.android.jukebox";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 28;
  public static final String VERSION_NAME = "5.5.0-pro";
  public static final boolean SHOW_BANNER_ADS = false;
  public static final boolean SHOW_CREDITS = false;
  public static final boolean SHOW_INTERSTITIAL_ADS = false;
  public static final String CONTENT_PROVIDER_AUTHORITY = "com.wellerio.jukey.provider";
  public static final boolean ENABLE_FFMPEG = true;
  public static final boolean ENABLE_SINGLES_MODE = true;
  public static final boolean ENABLE_SMB = true;
  public static final boolean ENABLE_SPOTIFY = true;
  public static final boolean ENABLE_YOUTUBE_PLAYLISTS = true;
}
