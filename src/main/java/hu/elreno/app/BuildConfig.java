package hu.elreno.app;

public final class BuildConfig {

    public static final String DEFAULT_BASE_URL = "https://sms-gateway.example/";

    public static final int VERSION_CODE = 11;
    public static final String VERSION_NAME = "0.3.5";

    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "apk";

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "hu.elreno.app";
}
