/*
 * Holds the fixed strings the SDK uses: the UTF-8 charset name, Google Play services identifiers,
 * analytics class names and log texts, ConfigStore keys, request parameter keys and URL fragments.
 * All are compile-time constants, so other classes get the values copied in when they are compiled
 * and must be rebuilt after a change here.
 */
package com.up.ads.uff3f.decode;

/**
 * Charsets, service and class names, parameter keys and URL parts of the SDK's requests.
 */
public class CharsetConfig {
    public static final String CHARSET = "UTF-8";
    /**
     * The same value as CHARSET; statusKey, KEY_ADVERTISING_ID and REASON below are aliases in the
     * same way.
     */
    public static final String ENCODING = CHARSET;
    public static final String CONNECTIVITY_SERVICE = "connectivity";

    // advertising id service of Google Play services
    public static final String PLAY_PACKAGE = "com.android.vending";
    /**
     * Intent action, package and interface descriptor of the Play services advertising-id service;
     * they must match what Play services publishes, so they cannot be renamed freely.
     */
    public static final String ID_SERVICE_ACTION = "com.google.android.gms.ads.identifier.service.START";
    public static final String ID_SERVICE_PACKAGE = "com.google.android.gms";
    public static final String ID_SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    // analytics SDKs probed by class name
    public static final String NEW_ANALYSIS_CLASS = "com.up.analysis.UpAnalytics";
    /**
     * Fully qualified class names held as strings, so renaming those classes breaks the match
     * without any compile error.
     */
    public static final String OLD_ANALYSIS_CLASS = "com.up.analytics.Analytics";
    public static final String SDK_INIT_PREFIX = "analysis sdk inited: ";
    public static final String CORE_INIT_MESSAGE = "no analysis sdk, using the built-in core";
    public static final String CORE_INIT_PREFIX = "analysis core inited: ";

    public static final String SDK_VERSION_KEY = "__sdk_ver";
    public static final String SDK_VERSION = "3007";
    public static final String osName = "android";

    // ConfigStore keys
    public static final String PRIVACY_STATUS_KEY = "privacy_status";
    /**
     * These keys name entries already saved on devices through ConfigStore, so changing one leaves
     * the saved value unread.
     */
    public static final String statusKey = PRIVACY_STATUS_KEY;
    public static final String validatedKey = "need_validated";
    public static final String deviceInfoKey = "device_info";
    public static final String validationExtKey = "validation_ext";
    public static final String AD_ID_KEY = "send_gaid";

    // common params
    public static final String KEY_APP_ID = "__app_id";
    public static final String KEY_APP_KEY = "__app_key";
    public static final String KEY_CHANNEL = "__channel";
    /**
     * Parameter keys start with two underscores, like the keys in the device params group below.
     */
    public static final String KEY_AD_ID = "__gaid";
    public static final String KEY_ADVERTISING_ID = KEY_AD_ID;
    public static final String KEY_USER_ID = "__user_id";
    public static final String KEY_OPEN_ID = "__open_id";
    public static final String KEY_APP_NAME = "__app_name";

    // URL parts
    public static final String PARAM_SEP = "&channel=";
    /**
     * PARAM_SEP_2 and URL_PREFIX contain '?', so they begin a query; PARAM_SEP and URL_MIDDLE
     * start with '&', so they can only follow one.
     */
    public static final String PARAM_SEP_2 = "?app_id=";
    public static final String URL_PREFIX = "/event?app_id=";
    public static final String URL_MIDDLE = "&app_key=";

    // analytics events
    public static final String FILTER_TOKEN_A = "_DEBUG_";
    public static final String FILTER_TOKEN_B = "_TEST_";
    public static final String KEY_REPORT_DATA = "__event";
    public static final String KEY_RESULT_CODE = "code";
    public static final String DEFAULT_EVENT_NAME = "_NEW_SDK_ERROR";
    public static final String KEY_MESSAGE = "msg";
    public static final String REASON = KEY_MESSAGE;

    // device params
    public static final String KEY_PLATFORM = "__platform";
    /**
     * The same string as osName.
     */
    public static final String PLATFORM_ANDROID = "android";
    public static final String KEY_VERSION_CODE = "__version_code";
    public static final String KEY_OS_VERSION = "__os_version";
    public static final String KEY_MODEL = "__model";
    public static final String KEY_NETWORK = "__network";
    public static final String KEY_CARRIER = "__carrier";
    public static final String KEY_SDK_INFO = "__sdk_int";
    public static final String KEY_ABI = "__abi";
    public static final String KEY_PRIVACY_ID = "__android_id";
    public static final String KEY_LANGUAGE = "__language";
    public static final String KEY_TIME_ZONE = "__time_zone";
    public static final String KEY_SCREEN_SIZE = "__screen_size";
    public static final String KEY_DENSITY = "__density";
    public static final String KEY_CONNECTION = "__connection";
    public static final String KEY_NOTIFICATION_ENABLED = "__notification";
}
