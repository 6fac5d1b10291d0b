// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (no registry serves Firebase).
// Push (FCM) is a service that is not rebuilt here; whoever plays FCM (a test, the start command)
// starts the app's subclass with the intent FCM would send: MESSAGING_EVENT with "from",
// "google.message_id" and the data pairs as string extras, or NEW_TOKEN with "token".
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_NEW_TOKEN.equals(intent.getAction())) {
            onNewToken(intent.getStringExtra("token"));
        } else if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
            RemoteMessage.Builder builder = new RemoteMessage.Builder(extras.getString("google.to"))
                    .setFrom(extras.getString("from"));
            for (String key : extras.keySet()) {
                if (!key.equals("from") && !key.startsWith("google.") && extras.get(key) instanceof String) {
                    builder.addData(key, extras.getString(key));
                }
            }
            // This runs on the main thread, as onStartCommand does. The public service calls
            // onMessageReceived on a background thread.
            onMessageReceived(builder.build());
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
