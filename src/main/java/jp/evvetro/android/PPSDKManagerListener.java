/*
 * A callback for starting the SDK and for Wi-Fi notification calls. Success carries no data, and
 * failure carries one of the codes listed on its method.
 */
package jp.evvetro.android;

/**
 * Result of the SDK start (PPSDKManager.serviceStartWithAppId) and of callNotificationForWifi.
 * Called on the main thread.
 */
public interface PPSDKManagerListener {
   void onSuccessServiceStart();

   /**
    * @param errorCode 1001 empty app ID, 1002 no network, 1003 authentication failed, 1005 bad
    *                  BSSID, 1006 unknown BSSID or no tags
    */
   void onFailureServiceStart(int errorCode);
}
