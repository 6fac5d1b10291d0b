/*
 * Describes a Wi-Fi proximity report under type "wifi_proximity", identified by the access point's
 * BSSID instead of a beacon id. The constructor stores the reported strings. appendParameters
 * appends proximity type, bssid, rssi, session id, start and update onto the inherited uriBuilder,
 * then dwell unless it is "0".
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class WifiProximityRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);
    private final String bssid;
    private final String rssi;
    private final String sessionId;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximityType;

    /**
     * Argument order differs from the beacon requests: bssid and rssi come before sessionId here,
     * and since all are strings a swapped argument would go unnoticed.
     */
    public WifiProximityRequest(Context context, String bssid, String rssi, String sessionId, String start, String update, String dwell, String proximityType) {
        super(context);
        this.bssid = bssid;
        this.rssi = rssi;
        this.sessionId = sessionId;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
    }

    @Override
    public final String getType() {
        return "wifi_proximity";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_proximity", this.proximityType);
        this.uriBuilder.appendQueryParameter("cp_bssid", this.bssid);
        // rssi is appended unconditionally here, even when empty, unlike in
        // IBeaconProximityRequest.
        this.uriBuilder.appendQueryParameter("cp_rssi", this.rssi);
        this.uriBuilder.appendQueryParameter("cp_sessionid", this.sessionId);
        this.uriBuilder.appendQueryParameter("cp_start", this.start);
        this.uriBuilder.appendQueryParameter("cp_update", this.update);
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
