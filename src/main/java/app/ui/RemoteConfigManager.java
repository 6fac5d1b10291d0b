/*
 * Creates one Firebase Remote Config setup per process, on first use. The nested Holder's static
 * initializer runs the private constructor the first time Holder.INSTANCE is read. That
 * constructor applies default settings and loads in-app defaults from an XML resource.
 */
package app.ui;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.dalvirio.surya.android.simplecamera.R;

public class RemoteConfigManager {

    public FirebaseRemoteConfig remoteConfig = null;

    public static class Holder {
        public static final RemoteConfigManager INSTANCE = new RemoteConfigManager();
    }

    private RemoteConfigManager() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
    }
}
