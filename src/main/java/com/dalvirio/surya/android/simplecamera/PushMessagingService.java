/*
 * Both callbacks forward to PPSDKManager with the application context. onNewToken drops the token
 * string and only signals that a refresh happened.
 */
package com.dalvirio.surya.android.simplecamera;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import jp.evvetro.android.PPSDKManager;

/**
 * The app's FCM service: messages and new tokens go to the SDK.
 */
public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        PPSDKManager.onMessageReceived(getApplicationContext(), remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        PPSDKManager.onTokenRefresh(getApplicationContext());
    }
}
