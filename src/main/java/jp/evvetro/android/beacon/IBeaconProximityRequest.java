/*
 * Describes one iBeacon proximity report. The constructor keeps the reported strings, getType
 * gives "ibeacon_proximity", and appendParameters copies them onto the inherited uriBuilder,
 * leaving out cp_rssi when it is empty and cp_dwell when it is "0".
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.text.TextUtils;

public final class IBeaconProximityRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);
    private final String beaconId;
    private final String sessionId;
    private final String rssi;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximityType;

    /**
     * Takes no battery level, unlike BeaconProximityRequest, and rssi may be empty.
     */
    public IBeaconProximityRequest(Context context, String beaconId, String sessionId, String rssi, String start, String update, String dwell, String proximityType) {
        super(context);
        this.beaconId = beaconId;
        this.sessionId = sessionId;
        this.rssi = rssi;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
    }

    @Override
    public final String getType() {
        return "ibeacon_proximity";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_proximity", this.proximityType);
        this.uriBuilder.appendQueryParameter("cp_id", this.beaconId);
        this.uriBuilder.appendQueryParameter("cp_sessionid", this.sessionId);
        // TextUtils.isEmpty covers both null and "", so either one drops cp_rssi entirely instead
        // of sending an empty value.
        if (!TextUtils.isEmpty(this.rssi)) {
            this.uriBuilder.appendQueryParameter("cp_rssi", this.rssi);
        }
        this.uriBuilder.appendQueryParameter("cp_start", this.start);
        this.uriBuilder.appendQueryParameter("cp_update", this.update);
        // Dwell is compared with equals against "0", so only that exact string is skipped; null is
        // still appended.
        if (!Intrinsics.areEqual("0", this.dwell)) {
            this.uriBuilder.appendQueryParameter("cp_dwell", this.dwell);
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
