/*
 * Downloads the app configuration file, checks it and writes each value into stored preferences.
 * fetchConfig drives the flow: it sets the file name, calls prepareUrl to build the file URL,
 * fetches a token and signs headers through send when storage auth is in use, then sends the
 * request through the shared apiClient. It flattens the JSON with JsonUtils and applies the values
 * only when the status code is 2000. The url, headers, appKey and deviceId come from BaseRequest,
 * so prepareUrl must run before send and before the network call. Any exception is reported and
 * turns into false.
 */
package jp.evvetro.android.request;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.config.PPSDKConfig;
import jp.evvetro.android.config.ServerSettings;
import jp.evvetro.android.control.SettingsUpdater;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.network.PPNetworkManager;
import jp.evvetro.android.network.UrlBuilder;
import jp.evvetro.android.json.JsonUtils;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.PrefsHelper;


public final class ConfigRequest extends BaseRequest {
    public static final Companion COMPANION = new Companion((byte) 0);
    /**
     * When true, the file is fetched from a path prefixed with the device id.
     */
    public boolean perDevice;
    /**
     * Set by fetchConfig before prepareUrl runs; if empty, prepareUrl falls back to the default
     * file name.
     */
    private String configFileName;

    public ConfigRequest(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter((Object) context, "context");
    }

    @Override
    public final void send() {
        getUrl();
        // Signs the URL that prepareUrl set, filling the headers used by the later network
        // request.
        addSignedHeaders(getUrl(), deviceId);
    }

    @Override
    public final void buildBody() {
    }

    @Override
    public final void prepareUrl() {
        // Without an app key no URL is built, and the previous url stays in place.
        if (appKey == null) {
            return;
        }
        if (TextUtils.isEmpty(this.configFileName)) {
            this.configFileName = "app_config.json.gz";
        }
        UrlBuilder urlBuilder = UrlBuilder.instance;
        String str = appKey;
        if (str == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        String str2 = this.configFileName;
        if (str2 == null) {
            Intrinsics.throwNpe();
            throw null;
        }
        // Builds the storage file URL from the app key, the file name and the device id.
        setUrl(UrlBuilder.getS3FileUrl(str, null, str2, deviceId));
    }

    public final boolean fetchConfig() {
        try {
            StringBuilder stringBuilder = new StringBuilder();
            String fileName;
            // Example: device id "abc" gives "abc/app_config.json.gz"; otherwise the name is just
            // "app_config.json.gz".
            if (this.perDevice) {
                PPSDKConfig.Companion companion = PPSDKConfig.Companion;
                stringBuilder.append(PPSDKConfig.Companion.getInstance(ContextHolder.requireContext()).getDeviceId());
                fileName = "/app_config.json.gz";
            } else {
                fileName = "app_config.json.gz";
            }
            this.configFileName = stringBuilder.append(fileName).toString();
            prepareUrl();
            AppMeta appMeta = AppMeta.INSTANCE;
            // When storage auth is in use, valid credentials are required, and a token is fetched
            // if needed. If that fetch fails, no request is sent. When auth is not in use, no
            // signed headers are added.
            if (!AppMeta.INSTANCE.isS3AuthDisuse(ContextHolder.requireContext())) {
                if (!BaseRequest.isCredentialValid()
                        && !new TokenRequest(ContextHolder.requireContext()).fetchToken()) {
                    return false;
                }
                send();
            }
            PPNetworkManager client = BaseRequest.apiClient;
            String str;
            if (client != null) {
                str = client.sendRequest(headers, null, getUrl(), null);
            } else {
                str = null;
            }
            // A missing client or an empty body both end here with false.
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            if (str == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            JSONObject jSONObject = new JSONObject(str);
            // In develop builds the raw config is also saved, pretty-printed with a 2-space
            // indent.
            if (AppMeta.isSdkDevelop(ContextHolder.requireContext())) {
                AppConfigPrefs appConfigPrefs = AppConfigPrefs.INSTANCE;
                Context maybeContext = ContextHolder.requireContext();
                String jSONObject2 = jSONObject.toString(2);
                Intrinsics.checkNotNullExpressionValue(jSONObject2, "json.toString(2)");
                AppConfigPrefs.saveRawConfigData(maybeContext, jSONObject2);
            }
            // Because flatten drops nesting, ServerSettings reads every value by its leaf key.
            HashMap<String, String> flatten = JsonUtils.INSTANCE.flatten(jSONObject);
            ServerSettings serverSettings = new ServerSettings(flatten);
            // Any status other than 2000 leaves all stored settings untouched.
            if (2000 != serverSettings.statusCode) {
                return false;
            }
            AppConfigPrefs appConfigPrefs = AppConfigPrefs.INSTANCE;
            Context context = ContextHolder.requireContext();
            Intrinsics.checkNotNullParameter(context, "context");
            // The last argument of each apply*Config call is the range check for that value.
            Map<String, ServerSettings.ValueState> settings = serverSettings.getResponseStateMap();
            AppConfigPrefs.applyIntConfig(context, settings, "status_code", serverSettings.statusCode, true);
            AppConfigPrefs.applyStringConfig(context, settings, "created", serverSettings.created);
            int s3ListUpdateInterval = serverSettings.s3ListUpdateInterval;
            // The stored value is raised to at least 900, but the check uses the raw value: 120
            // passes and is stored as 900, while 30 and 700000 fail.
            AppConfigPrefs.applyIntConfig(context, settings, "s3_list_update_interval",
                    900 > s3ListUpdateInterval ? 900 : s3ListUpdateInterval,
                    60 <= s3ListUpdateInterval && 604800 >= s3ListUpdateInterval);
            int permissionRequestInterval = serverSettings.permissionRequestInterval;
            AppConfigPrefs.applyIntConfig(context, settings, "permission_request_interval", permissionRequestInterval,
                    permissionRequestInterval >= 0);
            AppConfigPrefs.applyBooleanConfig(context, settings, "stop", serverSettings.stop);
            AppConfigPrefs.applyBooleanConfig(context, settings, "beacon_stop", serverSettings.beaconStop);
            AppConfigPrefs.applyBooleanConfig(context, settings, "geoarea_stop", serverSettings.geoareaStop);
            AppConfigPrefs.applyBooleanConfig(context, settings, "wifi_stop", serverSettings.wifiStop);
            AppConfigPrefs.applyBooleanConfig(context, settings, "time_push_stop", serverSettings.timePushStop);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_error", serverSettings.ppm2Error);
            AppConfigPrefs.applyIntConfig(context, settings, "geoarea_detect_limit", serverSettings.geoareaDetectLimit, true);
            // Derives an enable flag from the limit being positive, tied to the
            // geoarea_detect_limit entry.
            AppConfigPrefs.applyBooleanConfigWithAlias(context, settings, "geoarea_detect_limit",
                    "pp_geoarea_detect_limit_enable", serverSettings.geoareaDetectLimit > 0);
            AppConfigPrefs.applyBooleanConfig(context, settings, "polygon_enable", serverSettings.polygonEnable);
            AppConfigPrefs.applyIntConfig(context, settings, "beacon_detect_limit", serverSettings.beaconDetectLimit, true);
            // Same derivation as for geoarea: a beacon limit of 0 gives false, and 3 gives true.
            AppConfigPrefs.applyBooleanConfigWithAlias(context, settings, "beacon_detect_limit", "pp_beacon_detect_limit_enable",
                    serverSettings.beaconDetectLimit > 0);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_ibeacon_visit", serverSettings.ppm2IbeaconVisit);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_ibeacon_tag_visit", serverSettings.ppm2IbeaconTagVisit);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_ppbeacon_visit", serverSettings.ppm2PpbeaconVisit);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_ppbeacon_tag_visit", serverSettings.ppm2PpbeaconTagVisit);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_location", serverSettings.ppm2Location);
            AppConfigPrefs.applyBooleanConfig(context, settings, "to_be_location", serverSettings.toBeLocation);
            int rssiThreshold = serverSettings.toBeLocationLogWifiRssiThreshold;
            // Only thresholds from -100 to 0 pass the check.
            AppConfigPrefs.applyIntConfig(context, settings, "to_be_location_log_wifi_rssi_threshold", rssiThreshold,
                    -100 <= rssiThreshold && rssiThreshold <= 0);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_wifi_visit", serverSettings.ppm2WifiVisit);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_wifi_tag_visit", serverSettings.ppm2WifiTagVisit);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppm2_wifi_detect", serverSettings.ppm2WifiDetect);
            int sendLogInterval = serverSettings.sendLogInterval;
            // The range is 0..86400 on the raw value, with the stored value raised to at least
            // 900: 0 passes and is stored as 900, and 90000 fails.
            AppConfigPrefs.applyIntConfig(context, settings, "send_log_interval",
                    900 > sendLogInterval ? 900 : sendLogInterval,
                    sendLogInterval >= 0 && 86400 >= sendLogInterval);
            int cacheLogLifetime = serverSettings.cacheLogLifetime;
            // Lifetime must lie between one day and 90 days in seconds; nothing is clamped.
            AppConfigPrefs.applyIntConfig(context, settings, "cache_log_lifetime", cacheLogLifetime,
                    86400 <= cacheLogLifetime && 7776000 >= cacheLogLifetime);
            AppConfigPrefs.applyBooleanConfig(context, settings, "vl_user", serverSettings.vlUser);
            AppConfigPrefs.applyBooleanConfig(context, settings, "vl_area", serverSettings.vlArea);
            AppConfigPrefs.applyBooleanConfig(context, settings, "vl_error", serverSettings.vlError);
            int vlAreaGetInterval = serverSettings.vlAreaGetInterval;
            // Example: 3600 seconds is stored as 60, and 120 passes the check but is raised to
            // 900, so it is stored as 15.
            boolean validAreaGetInterval = 60 <= vlAreaGetInterval && 86400 >= vlAreaGetInterval;
            // Stored in minutes
            AppConfigPrefs.applyLongConfig(context, settings, "vl_area_get_interval",
                    (long) ((900 > vlAreaGetInterval ? 900 : vlAreaGetInterval) / 60), validAreaGetInterval);
            int vlLogSendInterval = serverSettings.vlLogSendInterval;
            boolean validLogSendInterval = vlLogSendInterval >= 0 && 86400 >= vlLogSendInterval;
            // Uses the same conversion: 0 passes and is stored as 900/60 = 15, and 1800 is stored
            // as 30.
            AppConfigPrefs.applyLongConfig(context, settings, "vl_log_send_interval",
                    (long) ((900 > vlLogSendInterval ? 900 : vlLogSendInterval) / 60), validLogSendInterval);
            AppConfigPrefs.applyBooleanConfig(context, settings, "vl_area_update", serverSettings.vlAreaUpdate);
            int locAccuracy = serverSettings.locAccuracy;
            AppConfigPrefs.applyIntConfig(context, settings, "loc_accuracy", locAccuracy, locAccuracy >= 0);
            int locTimestamp = serverSettings.locTimestamp;
            AppConfigPrefs.applyIntConfig(context, settings, "loc_timestamp", locTimestamp, locTimestamp >= 0);
            AppConfigPrefs.applyBooleanConfig(context, settings, "ppsdk1-24_appenddata_no_send_flag",
                    serverSettings.appendDataNoSendFlag);
            // After the values are applied, these three keys are removed from the pp_app_config
            // store, and two intervals are set to fixed values whatever the server sent.
            PrefsHelper.INSTANCE.removePref(context, "pp_app_config", "vl_user");
            PrefsHelper.INSTANCE.removePref(context, "pp_app_config", "vl_area");
            PrefsHelper.INSTANCE.removePref(context, "pp_app_config", "vl_error");
            PrefsHelper.INSTANCE.setPrefLong(context, "pp_app_config", "vl_area_interval", 15L);
            PrefsHelper.INSTANCE.setPrefLong(context, "pp_app_config", "send_log_task_interval", 1440L);
            SettingsUpdater settingsUpdater = SettingsUpdater.INSTANCE;
            // Hands the parsed settings to SettingsUpdater only after every preference has been
            // written.
            SettingsUpdater.applyConfig(ContextHolder.requireContext(), serverSettings);
            return true;
        } catch (Exception e) {
            // Parse failures and network or storage exceptions are all reported here and give
            // false.
            EventSender.reportError(ContextHolder.requireContext(), ExceptionWrapper.wrap(e));
            return false;
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte ignored) {
            this();
        }
    }
}
