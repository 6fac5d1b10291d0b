// Stand-in for Firebase Crashlytics' CrashlyticsNativeComponentDeferredProxy (no registry serves Firebase):
// the static form of its whenAvailable lambda, which keeps the provider once it is available.
package com.google.firebase.crashlytics.internal;

import com.google.firebase.inject.Provider;

public final class CrashlyticsNativeComponentDeferredProxy {
    public volatile Provider<?> availableProvider;

    public static void a(CrashlyticsNativeComponentDeferredProxy proxy, Provider<?> provider) {
        proxy.availableProvider = provider;
    }
}
