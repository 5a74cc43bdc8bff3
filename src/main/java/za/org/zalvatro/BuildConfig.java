package za.org.zalvatro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "za.org.zalvatro.meerkat";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "meerkat";
  public static final int VERSION_CODE = 153;
  public static final String VERSION_NAME = "2.51";
  public static final String BUILD_DATE = "16-Nov-2022";
  public static final String API_URL = "https://service.example/api";
  public static final String API_KEY = "prod_";
  public static final String HELP_DESK_URL = "https://service.example";
  public static final String MY_REPORTING_URL = "https://portal.example/nest/reports";
  public static final String NEST_RESOURCE_URL = "https://portal.example/nest/nest-resource-categories";
  public static final String NEST_LOGIN_URL = "https://portal.example/login";
}
