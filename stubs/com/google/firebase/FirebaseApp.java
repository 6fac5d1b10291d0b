// Stand-in for Firebase's FirebaseApp (no registry serves Firebase): a named app holding its
// options and application context, with the components this project asks for (FirebaseMessaging).
package com.google.firebase;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseApp {
    public static final String DEFAULT_APP_NAME = "[DEFAULT]";
    private static final Map<String, FirebaseApp> APPS = new LinkedHashMap<>();

    private final Context applicationContext;
    private final String name;
    private final FirebaseOptions options;
    private FirebaseMessaging messaging;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.applicationContext = context;
        this.name = name;
        this.options = options;
    }

    /** The default app, with options read from the google-services string resources where present. */
    public static FirebaseApp initializeApp(Context context) {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            // Options are built here even when the resource is absent. The public method returns
            // null when it reads no options.
            return app != null ? app : initializeApp(context, FirebaseOptions.fromResource(context));
        }
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        return initializeApp(context, options, DEFAULT_APP_NAME);
    }

    public static FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        synchronized (APPS) {
            if (APPS.containsKey(name)) {
                throw new IllegalStateException("A FirebaseApp named " + name + " exists already");
            }
            FirebaseApp app = new FirebaseApp(context.getApplicationContext(), name, options);
            APPS.put(name, app);
            return app;
        }
    }

    public static List<FirebaseApp> getApps(Context context) {
        synchronized (APPS) {
            return new ArrayList<>(APPS.values());
        }
    }

    public static FirebaseApp getInstance() {
        synchronized (APPS) {
            FirebaseApp app = APPS.get(DEFAULT_APP_NAME);
            if (app == null) {
                throw new IllegalStateException("No default FirebaseApp: initializeApp has not run");
            }
            return app;
        }
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getName() {
        return name;
    }

    public FirebaseOptions getOptions() {
        return options;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> type) {
        synchronized (this) {
            if (type == FirebaseMessaging.class) {
                if (messaging == null) {
                    messaging = new FirebaseMessaging(this);
                }
                return (T) messaging;
            }
        }
        throw new IllegalArgumentException("No component " + type.getName());
    }
}
