// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no registry serves Firebase). Push (FCM)
// is a service that is not rebuilt here: the token is one this stand-in makes itself (a new one
// after deleteToken, as FCM hands out), and upstream messages go nowhere.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {
    private final FirebaseApp app;
    private String token;

    public FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return Tasks.forResult(token);
    }

    public synchronized Task<Void> deleteToken() {
        token = null;
        return Tasks.forResult(null);
    }

    public void send(RemoteMessage message) {
    }
}
