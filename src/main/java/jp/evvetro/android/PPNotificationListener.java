/*
 * A callback pair for tag notices: an error code on failure, or the app-data-only notices
 * delivered together as a list.
 */
package jp.evvetro.android;

import java.util.List;

/**
 * Result of PPSDKManager.sendTagNotification. Called on the main thread.
 */
public interface PPNotificationListener {
   void onFailureNotice(int errorCode);

   /**
    * Notices meant for the app only (no notification bar entry).
    */
   void didReceiveExtraDataNotifications(List<PPNotification> notifications);
}
