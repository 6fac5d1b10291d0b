package jp.evvetro.android;

/**
 * Result of PPSDKManager.didClickUserAppNotification.
 */
public interface PPSDKClickUserAppNotificationListener {
    void onFailure(int errorCode);
}
