/*
 * Holds only public string constants used across the SDK, grouped by the plain comments below; it
 * has no methods or state. The values, not the constant names, are what go into requests, files
 * and Unity calls, so changing a value changes what the server, storage or game receives. Several
 * constants share the same text yet are separate fields, so changing one leaves its twin
 * unchanged.
 */
package com.up.ads.strings;

/**
 * Keys, names and texts shared by the ad SDK: URL separators, form and JSON keys, event names,
 * Unity reflection names, resource types and file names.
 */
public class AdKeys {
    // URL parts (the variable parts travel in the query)
    public static final String SEP_HOST_1 = "?app_id=";
    /**
     * Together with SEP_HOST_1 this frames a query such as ?app_id=A&tab=B. Each separator carries
     * its own ? or &, so the one that starts with ? must be appended first.
     */
    public static final String SEP_HOST_2 = "&tab=";
    /**
     * SEP_PATH_1 through SEP_PATH_5 chain the same way, for example
     * ?uid=U&sdk=S&app_id=A&placement=P&type=T; SEP_PATH_6 repeats the text of SEP_PATH_1.
     */
    public static final String SEP_PATH_1 = "?uid=";
    public static final String SEP_PATH_2 = "&sdk=";
    public static final String SEP_PATH_3 = "&app_id=";
    public static final String SEP_PATH_4 = "&placement=";
    public static final String SEP_PATH_5 = "&type=";
    public static final String SEP_PATH_6 = "?uid=";
    /**
     * The two scheme prefixes, plain http and https.
     */
    public static final String URL_PREFIX_PRIMARY = "http://";
    public static final String URL_PREFIX_SECONDARY = "https://";
    /**
     * Same key text that SEP_HOST_1 and SEP_PATH_3 put into the query.
     */
    public static final String APP_ID = "app_id";

    // AB-config form
    public static final String KEY_PACKAGE = "package";
    /**
     * Field names of the AB-config form; each is sent exactly as its value is written.
     */
    public static final String KEY_SDK_VERSION = "sdk_version";
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_DEVICE_MODEL = "device_model";
    public static final String KEY_AB_GROUP = "ab_group";
    public static final String KEY_FOREIGN = "foreign";
    public static final String KEY_DEVICE_TYPE = "device_type";
    public static final String KEY_LANGUAGE = "language";
    public static final String KEY_TIME_ZONE = "time_zone";
    public static final String KEY_NETWORK = "network";
    public static final String KEY_PARTNER_ID = "partner_id";
    public static final String KEY_TRACK_ID = "track_id";
    public static final String KEY_COUNTRY = "country";
    public static final String KEY_OPEN_ID = "open_id";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_JSON = "json";
    /**
     * For this and the next two constants the key that is sent differs from the constant's name,
     * so match server fields by value.
     */
    public static final String KEY_SOURCE = "shread_id";
    public static final String KEY_TYPE_ID = "cate_id";
    public static final String KEY_ITEMS = "ids";
    public static final String KEY_BODY_PREVIEW = "body";
    public static final String KEY_BODY_LENGTH = "body_length";

    // replies
    public static final String KEY_RET_CODE = "code";
    public static final String KEY_DATA = "data";
    public static final String KEY_RANK_NAME = "rank_name";
    public static final String KEY_RANK_URL = "rank_url";
    public static final String KEY_FALSE_PREFIX = "false";
    /**
     * A file name rather than a key, although it sits in the replies group.
     */
    public static final String FILE_ONLINE_CONFIG = "up_online_config.json";

    // bidding form
    public static final String KEY_BID_ID = "bid_id";
    public static final String KEY_APP_KEY = "app_key";
    public static final String KEY_APP_SECRET = "app_secret";
    public static final String KEY_AUCTION = "auction";
    public static final String KEY_REQ_ID = "req_id";

    // report payloads
    public static final String extraKey = "ext";
    /**
     * deviceKey has the same text as KEY_DEVICE_ID in the AB-config form, but the two are separate
     * constants.
     */
    public static final String deviceKey = "device_id";
    public static final String nameKey = "name";
    public static final String valueKey = "value";
    public static final String tokenKey = "token";
    public static final String extraDataKey = "extra_data";
    public static final String timeKey = "time";
    public static final String eventsKey = "events";

    // Unity
    public static final String UNITY_PLAYER_CLASS = "com.unity3d.player.UnityPlayer";
    /**
     * Along with UNITY_PLAYER_CLASS, these are the names looked up by reflection: the static field
     * currentActivity, that field's type written as text, and the method UnitySendMessage.
     */
    public static final String ACTIVITY_FIELD_NAME = "currentActivity";
    public static final String ACTIVITY_TYPE_NAME = "android.app.Activity";
    public static final String SEND_MESSAGE_METHOD = "UnitySendMessage";
    /**
     * Keys for event, state and message in what is sent to Unity; LOG_PREFIX is plain text to
     * which the message is appended.
     */
    public static final String KEY_EVENT = "event";
    public static final String KEY_STATE = "state";
    public static final String KEY_MESSAGE = "message";
    public static final String LOG_PREFIX = "send to unity: ";

    // banner callbacks to Unity
    public static final String CLICK_TYPE = "banner_click";
    /**
     * Message prefixes end in a colon and a space, so the detail can be appended directly after
     * them.
     */
    public static final String CLICK_MESSAGE_PREFIX = "banner clicked: ";
    public static final String DISPLAY_TYPE = "banner_display";
    public static final String DISPLAY_MESSAGE_PREFIX = "banner displayed: ";
    /**
     * There are two pairs of types, hide_…_banner and …_banner_hidden; only the hidden ones come
     * with fixed messages.
     */
    public static final String HIDE_BOTTOM_TYPE = "hide_bottom_banner";
    public static final String HIDE_TOP_TYPE = "hide_top_banner";
    public static final String TOP_HIDDEN_TYPE = "top_banner_hidden";
    public static final String TOP_HIDDEN_MESSAGE = "TopBanner is hidden";
    public static final String BOTTOM_HIDDEN_TYPE = "bottom_banner_hidden";
    public static final String BOTTOM_HIDDEN_MESSAGE = "BottomBanner is hidden";
    public static final String REMOVE_TYPE = "remove_banner";
    /**
     * Removal has one type but two prefixes, one for failure and one for success.
     */
    public static final String REMOVE_MESSAGE_PREFIX = "removeBanner() fail: ";
    public static final String REMOVE_SUCCESS_MESSAGE_PREFIX = "removeBanner() success: ";

    // resources looked up by name
    public static final String LAYOUT_TYPE = "layout";
    /**
     * ID_TYPE equals ID and LAYOUT_TYPE equals LAYOUT; these values match Android's resource type
     * names layout and id.
     */
    public static final String ID_TYPE = "id";
    public static final String LAYOUT = "layout";
    public static final String ID = "id";

    // files
    public static final String BASE_DIR = "up_ads";
    /**
     * Bare directory names for unpacked, temporary and resource files; none of them contains a
     * path separator.
     */
    public static final String UNZIP_DIR = "unzip";
    public static final String TEMP_DIR = "temp";
    public static final String RESOURCE_DIR = "resource";
    public static final String KEY_UNZIPPED_URL = "unzipped_url";
    /**
     * Prefix and suffix of a main package file name, so such a name reads main_….zip.
     */
    public static final String MAIN_PACKAGE_PREFIX = "main_";
    public static final String MAIN_PACKAGE_SUFFIX = ".zip";

    // event names
    public static final String EVENT_MAIN_DOWNLOAD_START = "_NEW_RES_MAIN_DOWNLOAD_START";
    /**
     * Event names fall into the _NEW_RES_, _NEW_IL_ and _NEW_RDA_ families; the three LOAD_ names
     * carry no prefix.
     */
    public static final String EVENT_DOWNLOAD_FAIL = "_NEW_RES_DOWNLOAD_FAIL";
    public static final String EVENT_MAIN_DOWNLOAD_SUCCESS = "_NEW_RES_MAIN_DOWNLOAD_SUCCESS";
    public static final String EVENT_LOAD_START = "LOAD_START";
    public static final String EVENT_LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String EVENT_LOAD_FAIL = "LOAD_FAIL";
    public static final String EVENT_READY_CHECK = "_NEW_IL_READY_CHECK";
    public static final String EVENT_CLICK = "_NEW_IL_CLICK";
    public static final String EVENT_CLOSE = "_NEW_IL_CLOSE";
    public static final String EVENT_SHOW_REQUEST = "_NEW_IL_SHOW_REQUEST";
    public static final String EVENT_SHOW_RESULT = "_NEW_IL_SHOW_RESULT";
    public static final String EVENT_NOT_FOUND = "_NEW_IL_NOT_FOUND";
    public static final String EVENT_CONFIG_MISSING = "_NEW_RDA_CONFIG_MISSING";
    public static final String EVENT_SHOW_SKIPPED = "_NEW_RDA_SHOW_SKIPPED";
    public static final String EVENT_SHOW_INFO = "_NEW_RDA_SHOW_INFO";
    public static final String EVENT_SHOW_PRIORITY = "_NEW_RDA_SHOW_PRIORITY";
    public static final String EVENT_OPENED = "_NEW_RDA_OPENED";
    public static final String EVENT_CLICKED = "_NEW_RDA_CLICKED";
    public static final String EVENT_REWARD = "_NEW_RDA_REWARD";
    public static final String EVENT_NO_REWARD = "_NEW_RDA_NO_REWARD";
    public static final String EVENT_CLOSED = "_NEW_RDA_CLOSED";
    public static final String EVENT_IS_READY = "_NEW_RDA_IS_READY";

    // event params
    public static final String AFF_JSON = "aff_json";
    /**
     * PLACEMENT and KEY_PLACEMENT share the text placement, and REQUEST_ID and KEY_REQUEST_ID
     * share the text request_id.
     */
    public static final String PLACEMENT = "placement";
    public static final String REQUEST_ID = "request_id";
    public static final String PARAM_UNIT_ID = "unit_id";
    public static final String PARAM_PLACEMENT_ID = "placement_id";
    public static final String PARAM_DEX = "dex";
    public static final String PARAM_SOURCE_NAME = "source_name";
    public static final String PARAM_CACHE_TIME = "cache_time";
    public static final String KEY_PLACEMENT = "placement";
    public static final String KEY_READY = "ready";
    public static final String KEY_AD_UNIT_ID = "ad_unit_id";
    public static final String KEY_REQUEST_ID = "request_id";
    public static final String KEY_AFF_NAMES = "aff_names";
    public static final String KEY_PRIORITY = "priority";
    public static final String KEY_REASON = "reason";
    /**
     * REASON_NO_PLACEMENT and, below, VALUE_CONFIG_MISSING are fixed values rather than keys.
     */
    public static final String REASON_NO_PLACEMENT = "no placement config";
    public static final String KEY_ERROR = "error";
    public static final String VALUE_CONFIG_MISSING = "config missing";
    public static final String KEY_AFFINFO = "affinfo";
    public static final String KEY_CP_PLACEMENT = "cp_placement";
    public static final String KEY_READY_AFFS = "ready_affs";
    public static final String KEY_ABT_ENABLED = "enabled";

    // placements
    public static final String DEFAULT_PLACEMENT_KEY = "default";
    /**
     * DEFAULT_PLACEMENT_KEY and DEFAULT_PLACEMENT share the text default; TEST_PLACEMENT is the
     * text test.
     */
    public static final String DEFAULT_PLACEMENT = "default";
    public static final String TEST_PLACEMENT = "test";

    // log texts
    public static final String OPENED_PREFIX = "interstitial opened: ";
    /**
     * Log prefixes end in a colon and a space for the appended detail, while LOG_PLAY and the
     * STATE_ texts stand alone.
     */
    public static final String CLICKED_PREFIX = "interstitial clicked: ";
    public static final String CLICKED_CALLBACK_PREFIX = "interstitial click callback: ";
    public static final String LOG_PLAY = "interstitial play";
    public static final String STATE_SHOW_SKIPPED = "show skipped";
    public static final String STATE_PLAY = "play";
    public static final String STATE_OPENED = "opened";
    public static final String LABEL_LISTENER_CLICK = "clicked, listener set: ";
    public static final String LABEL_REWARD = "reward: ";
    public static final String LABEL_WATCH_TIME = "watch time too short: ";
    public static final String LABEL_CLOSED = "closed: ";
    public static final String ERR_CLICK = "reward video click error: ";
}
