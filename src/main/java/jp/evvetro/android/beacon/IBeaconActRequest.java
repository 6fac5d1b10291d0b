/*
 * Builds the "ibeacon_act" report, which sends device facts and permission state rather than a
 * sighting. appendParameters adds the tccm value, a fixed "USER" action, the OS release and device
 * model, an optional custom id, the advertising id with its tracking-limit flag, and four status
 * flags. The location flag comes from getLocationPermissionCode; the other three are "1" or "0"
 * from stored preferences and flags. Every value is read from the context when appendParameters
 * runs, not when the request is constructed.
 */
package jp.evvetro.android.beacon;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import android.os.Build;
import android.text.TextUtils;

import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.notification.store.ProfilePrefs;

public final class IBeaconActRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);

    public IBeaconActRequest(Context context) {
        super(context);
    }

    // "2": location off or fine location denied, "3": granted, "4": no background access, "0": error
    private static String getLocationPermissionCode(Context context) {
        String pm;
        try {
            int osVersion = Build.VERSION.SDK_INT;
            PermissionFlags permissionFlags = PermissionFlags.INSTANCE;
            if (!PermissionFlags.isGeoareaStartFlag(context)) {
                pm = "2";
            } else if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                // Background location is a separate permission from API level 29 on; below that,
                // granted fine location alone gives "3". For example, API 30 with fine granted and
                // background denied gives "4", while API 28 with fine granted gives "3".
                if (osVersion >= 29) {
                    if (ContextCompat.checkSelfPermission(context, "android.permission.ACCESS_BACKGROUND_LOCATION") == 0) {
                        pm = "3";
                    } else {
                        pm = "4";
                    }
                } else {
                    pm = "3";
                }
            } else {
                pm = "2";
            }
            return pm;
        } catch (Exception e) {
            // Any exception while reading flags or permissions yields "0" rather than reaching
            // appendParameters.
            e.getLocalizedMessage();
            return "0";
        }
    }

    @Override
    public final String getType() {
        return "ibeacon_act";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_tccm", TrackingRequest.getTccmParameter());
        this.uriBuilder.appendQueryParameter("cp_act", "USER");
        Uri.Builder builder = this.uriBuilder;
        SystemInfo systemInfo = SystemInfo.INSTANCE;
        builder.appendQueryParameter("cp_os", SystemInfo.getAndroidRelease());
        Uri.Builder builder2 = this.uriBuilder;
        SystemInfo systemInfo2 = SystemInfo.INSTANCE;
        builder2.appendQueryParameter("cp_ter", SystemInfo.getDeviceModel());
        ProfilePrefs profilePrefs = ProfilePrefs.INSTANCE;
        String customId = ProfilePrefs.getCustomId(this.context);
        // TextUtils.isEmpty is true for both null and "", so ex_id is left out entirely when no
        // custom id is stored.
        if (!TextUtils.isEmpty(customId)) {
            this.uriBuilder.appendQueryParameter("ex_id", customId);
        }
        // The KeyValue's key is sent as adid and its value as ad_tracking_limit.
        KeyValue advertiserInfo = SystemInfo.getAdvertisingInfo(this.context);
        this.uriBuilder.appendQueryParameter("adid", advertiserInfo.key);
        this.uriBuilder.appendQueryParameter("ad_tracking_limit", advertiserInfo.value);
        // Unlike the other three flags, the location code can also be "0" when an exception
        // occurs, so "0" in cp_loc_pm does not simply mean off.
        String locationStatus = getLocationPermissionCode(this.context);
        String pushStatus = ProfilePrefs.isActiveNotification(this.context) ? "1" : "0";
        PermissionFlags permissionFlags = PermissionFlags.INSTANCE;
        String beaconStatus = PermissionFlags.isBeaconStartFlag(this.context) ? "1" : "0";
        String wifiStatus = PermissionFlags.isWifiStartFlag(this.context) ? "1" : "0";
        this.uriBuilder.appendQueryParameter("cp_rmt_pm", pushStatus);
        this.uriBuilder.appendQueryParameter("cp_loc_pm", locationStatus);
        this.uriBuilder.appendQueryParameter("cp_bl_pm", beaconStatus);
        this.uriBuilder.appendQueryParameter("cp_wf_pm", wifiStatus);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
