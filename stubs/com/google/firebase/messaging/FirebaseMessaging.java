// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (no registry serves Firebase). Push (FCM)
// is a service that is not rebuilt here: there is no token to fetch, and upstream messages go
// nowhere.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.io.IOException;

public class FirebaseMessaging {
    private final FirebaseApp app;

    public FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseMessaging getInstance() {
        return FirebaseApp.getInstance().get(FirebaseMessaging.class);
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
    }

    public Task<Void> deleteToken() {
        return Tasks.forResult(null);
    }

    public void send(RemoteMessage message) {
    }
}
