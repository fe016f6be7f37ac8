package com.torvetia.app.sdk;

public final class AppConstants {

    /** Enable or Disable Debug Mode */
    public static final boolean DEBUG = false;

    /** AGF parameter */
    public static final String AGF_KEY = "agf";

    /** Long AGF parameter */
    public static final String AGF_AD_KEY = "agfAd";

    /** SDK Package Name */
    public static final String PACKAGE_NAME = "com.torvetia.app.sdk";

    /** Build Type */
    public static final String BUILD_TYPE = "release";

    public static final String AD_KEY = "ad";

    public static final String X_KEY = "x";

    public static final String A_KEY = "a";

    public static final String SECOND_A_KEY = "a";

    /**
     * A one-character string, not the integer zero.
     */
    public static final String ZERO_KEY = "0";

    public static final String THIRD_A_KEY = "a";

    /** AA KEY **/
    public static final String AA_KEY = "aa";

    /** VERSION NAME */
    public static final String VERSION_NAME = "10.0.0";

}
