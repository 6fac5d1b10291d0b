/*
 * Describes a proximity report keyed by a tag id rather than a beacon id, under type
 * "ibeacon_tag_proximity". The constructor stores the reported strings, and appendParameters
 * copies them onto the inherited uriBuilder as cp_proximity, cp_tag_id, cp_sessionid, cp_start and
 * cp_update, with no rssi.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class IBeaconTagProximityRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);
    private final String tagId;
    private final String sessionId;
    private final String start;
    private final String update;
    private final String dwell;
    private final String proximityType;

    public IBeaconTagProximityRequest(Context context, String tagId, String sessionId, String start, String update, String dwell, String proximityType) {
        super(context);
        this.tagId = tagId;
        this.sessionId = sessionId;
        this.start = start;
        this.update = update;
        this.dwell = dwell;
        this.proximityType = proximityType;
    }

    @Override
    public final String getType() {
        return "ibeacon_tag_proximity";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_proximity", this.proximityType);
        this.uriBuilder.appendQueryParameter("cp_tag_id", this.tagId);
        this.uriBuilder.appendQueryParameter("cp_sessionid", this.sessionId);
        this.uriBuilder.appendQueryParameter("cp_start", this.start);
        this.uriBuilder.appendQueryParameter("cp_update", this.update);
        // cp_dwell is left out only for the exact string "0". Any other value, including "" or
        // null, is appended, because areEqual uses equals with a null check.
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
