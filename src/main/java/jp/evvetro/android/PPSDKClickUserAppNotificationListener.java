package jp.evvetro.android;

/**
 * Result of PPSDKManager.didClickUserAppNotification. Called on the main thread.
 */
public interface PPSDKClickUserAppNotificationListener {
   /**
    * @param errorCode 1001 invalid notice ID, 1007 SDK not started or stopped remotely
    */
   void onFailure(int errorCode);
}
