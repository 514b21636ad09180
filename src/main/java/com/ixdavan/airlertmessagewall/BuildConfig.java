package com.ixdavan.airlertmessagewall;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.ixdavan.airlertmessagewall";
    public static final int VERSION_CODE = 24;
    public static final String VERSION_NAME = "1.4.19";
    public static final String FLAVOR = "standard";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;

    public static final boolean CLEAR_COOKIES_EACH_LAUNCH = false;
    public static final boolean TOP_BANNERS_ENABLED = false;
    public static final boolean LDB_ONLY = true;
}
