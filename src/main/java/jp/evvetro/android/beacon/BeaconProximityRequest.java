/*
 * Describes one beacon proximity report as query parameters. The constructor stores the reported
 * values as strings, getType gives the fixed type "ppbeacon_proximity", and appendParameters
 * copies each value onto the inherited uriBuilder, ending with the battery level.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class BeaconProximityRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);
    private final String beaconId;
    private final String sessionId;
    private final String rssi;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximityType;
    private final String battery;

    /**
     * All values arrive already formatted as strings. None is checked or converted here, so
     * whatever the caller passes, null included, is what appendParameters later hands to the
     * builder.
     */
    public BeaconProximityRequest(Context context, String beaconId, String sessionId, String rssi, String start, String update, String dwell, String proximityType, String battery) {
        super(context);
        this.beaconId = beaconId;
        this.sessionId = sessionId;
        this.rssi = rssi;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
        this.battery = battery;
    }

    @Override
    public final String getType() {
        return "ppbeacon_proximity";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_proximity", this.proximityType);
        this.uriBuilder.appendQueryParameter("cp_id", this.beaconId);
        this.uriBuilder.appendQueryParameter("cp_sessionid", this.sessionId);
        this.uriBuilder.appendQueryParameter("cp_rssi", this.rssi);
        this.uriBuilder.appendQueryParameter("cp_start", this.start);
        this.uriBuilder.appendQueryParameter("cp_update", this.update);
        // Only the exact string "0" leaves out cp_dwell. Values such as "00", "0.0" or null are
        // still appended, because areEqual compares with equals and treats null as unequal to "0".
        if (!Intrinsics.areEqual("0", this.dwell)) {
            this.uriBuilder.appendQueryParameter("cp_dwell", this.dwell);
        }
        this.uriBuilder.appendQueryParameter("cp_batterylevel", this.battery);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
