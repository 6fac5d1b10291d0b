/*
 * Six constants, one for each function: the SDK itself, beacon, geo-area and Wi-Fi detection, time
 * notifications and error logging.
 */
package jp.evvetro.android.config;

/**
 * Names of the functions that the server config can stop remotely (RemoteStopHandler.handleRemoteStop).
 */
public enum EventType {
    PPSDK_STOP,
    BEACON_STOP,
    GEOAREA_STOP,
    WIFI_STOP,
    TIME_NOTIFICATION_STOP,
    ERROR_LOG_STOP
}
