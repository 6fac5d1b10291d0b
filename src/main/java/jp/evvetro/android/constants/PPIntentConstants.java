/*
 * Collects the fixed strings used as Intent action names and Intent extra keys, so code that
 * builds or reads Intents can share one spelling. The class holds only static constants and a
 * single instance made through its private constructor, so it has no state to manage.
 */
package jp.evvetro.android.constants;

public final class PPIntentConstants {
    public static final PPIntentConstants INSTANCE = new PPIntentConstants();
    /**
     * The alarm and beacon names here are bare lowercase tokens, while the three action strings
     * below are package-qualified dotted names.
     */
    public static final String PP_INTENT_ALARM_ACTION_DETECT_RESET = "detect_reset_alarm";
    public static final String PP_INTENT_ALARM_ACTION_GET_S3_LIST = "get_s3_list_alarm";
    public static final String PP_INTENT_ALARM_ACTION_SEND_LOG = "send_log_alarm";
    public static final String PP_INTENT_BEACON_DEPART = "beacon_depart_alarm";
    public static final String PP_INTENT_BEACON_DETECT = "beacon_detect_alarm";
    public static final String PP_INTENT_BEACON_INTERVAL = "beacon_interval_alarm";
    public static final String PP_INTENT_NOTICE_CLICK = "jp.co.evvetro.ppsdk.notice.action.PP_NOTICE_CLICK";
    public static final String PP_INTENT_NOTIFICATION_ACTION = "jp.evvetro.android.notification.PP_NOTIFICATION_ACTION";
    public static final String PP_INTENT_NOTIFICATION_ACTION_ID = "notification_action_id";
    /**
     * Key for the action type; the two constants that follow are the upper-case values meant for
     * it.
     */
    public static final String PP_INTENT_NOTIFICATION_ACTION_TYPE = "notification_action_type";
    public static final String PP_INTENT_NOTIFICATION_ACTION_TYPE_OPEN_NOTIFICATION = "OPEN_NOTIFICATION";
    public static final String PP_INTENT_NOTIFICATION_ACTION_TYPE_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";
    /**
     * Extras are looked up by their exact key string, so changing any value here stops matching
     * Intents that were built with the old spelling.
     */
    public static final String PP_INTENT_NOTIFICATION_END_DATE = "notification_end_date";
    public static final String PP_INTENT_NOTIFICATION_EXTRA_DATA = "notification_extra_data";
    public static final String PP_INTENT_NOTIFICATION_ID = "notification_id";
    public static final String PP_INTENT_NOTIFICATION_MESSAGE = "notification_message";
    public static final String PP_INTENT_NOTIFICATION_RECEIVER = "notification_receiver";
    public static final String PP_INTENT_NOTIFICATION_START_DATE = "notification_start_date";
    public static final String PP_INTENT_NOTIFICATION_TITLE = "notification_title";
    public static final String PP_INTENT_NOTIFICATION_URL = "notification_url";
    public static final String PP_INTENT_WIFI_ALARM_ACTION = "jp.evvetro.android.wifi.receiver.ALARM_ACTION";

    /**
     * Private, so INSTANCE is the only instance.
     */
    private PPIntentConstants() {
    }
}
