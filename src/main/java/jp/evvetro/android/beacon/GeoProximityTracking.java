/*
 * Builds the geo_proximity tracking request, which carries no per-instance data. Besides the
 * shared parameters from the base constructor, appendParameters adds the fixed marker
 * servicestart_geo plus the Android release and device model read from SystemInfo.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import jp.evvetro.android.util.SystemInfo;

public final class GeoProximityTracking extends TrackingRequest {
    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }
    }

    public GeoProximityTracking(Context context) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final String getType() {
        return "geo_proximity";
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final void appendParameters() {
        // Fixed value; unlike the other requests in this package, this one sends cp_proximity and
        // no cp_act.
        this.uriBuilder.appendQueryParameter("cp_proximity", "servicestart_geo");
        SystemInfo systemInfo = SystemInfo.INSTANCE;
        this.uriBuilder.appendQueryParameter("cp_os", SystemInfo.getAndroidRelease());
        this.uriBuilder.appendQueryParameter("cp_ter", SystemInfo.getDeviceModel());
    }
}
