package ir.teldelor.next;

public final class BuildConfig {
  public static final String APPLICATION_ID = "ir.sampleapp.app.preview";
  public static final String BUILD_TYPE = "distribution";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 56;
  public static final String VERSION_NAME = "0.17.10";
  public static final String WEB_ORIGIN = "https://app.sampleapp.example";
  public static final boolean WEB_DEBUG = false;
}
