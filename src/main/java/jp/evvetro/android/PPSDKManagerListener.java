package jp.evvetro.android;

/**
 * Result of the SDK start (PPSDKManager.serviceStartWithAppId) and of callNotificationForWifi.
 */
public interface PPSDKManagerListener {
    void onSuccessServiceStart();

    void onFailureServiceStart(int errorCode);
}
