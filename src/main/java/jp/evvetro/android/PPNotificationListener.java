package jp.evvetro.android;

import java.util.List;

/**
 * Result of PPSDKManager.sendTagNotification.
 */
public interface PPNotificationListener {
    void onFailureNotice(int errorCode);

    void didReceiveExtraDataNotifications(List<PPNotification> notifications);
}
