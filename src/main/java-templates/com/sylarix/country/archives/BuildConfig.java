package com.sylarix.country.archives;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sylarix.country.archives";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CAA_WEBVIEW_URL = "${archives.server}/app/#/";
  public static final String FACE_VERIFY_URL = "${archives.server}/api/app/face/verify";
  public static final String OCR_SIGN_URL = "${archives.server}/api/app/ocr/signature";
}
