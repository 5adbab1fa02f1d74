package quest.side.vr;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "quest.side.vr";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "AngularProduction";
    public static final int VERSION_CODE = 60;
    public static final String VERSION_NAME = "2.1.1";
    public static final String WEB_URL = "https://sidequestvr.com";
    public static final String DEVELOPMENT_WEB_URL = "";
    public static final String TEST_WEB_URL = "";
    public static final String API_URL = "https://api.sidequestvr.com";
    public static final String DEVELOPMENT_API_URL = "";
    public static final String TEST_API_URL = "";
    public static final boolean ENVIRONMENT_SWITCHING_ENABLED = false;
    public static final boolean IS_LOCALHOST = false;
}
