/*
 * Builds a geo-area tracking request of type geoarea for an action on a geographic area. The
 * constructor only stores the six values after the base constructor has appended the shared
 * parameters. appendParameters, run from buildUrl, adds the action and, only when an area id is
 * present, the area details.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class GeoAreaTracking extends TrackingRequest {
    public static final Companion COMPANION = new Companion((byte) 0);
    private final String geoId;
    private final String geoName;
    private final String geoTagId;
    private final String dwell;
    private final String sessionId;
    private final String actionType;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }
    }

    /**
     * geoId alone is not null-checked, so it may be null; every other string argument must be
     * non-null or its check fails.
     */
    public GeoAreaTracking(Context context, String geoId, String geoName, String geoTagId, String dwell, String sessionId, String actionType) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(geoName, "geoName");
        Intrinsics.checkNotNullParameter(geoTagId, "geoTagId");
        Intrinsics.checkNotNullParameter(dwell, "dwell");
        Intrinsics.checkNotNullParameter(sessionId, "sessionId");
        Intrinsics.checkNotNullParameter(actionType, "actionType");
        this.geoId = geoId;
        this.geoName = geoName;
        this.geoTagId = geoTagId;
        this.dwell = dwell;
        this.sessionId = sessionId;
        this.actionType = actionType;
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final String getType() {
        return "geoarea";
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_act", this.actionType);
        String geoId = this.geoId;
        // With a null geoId only cp_act is added, and name, tag id, session id and dwell are left
        // out even though the constructor required them to be non-null.
        if (geoId != null) {
            this.uriBuilder.appendQueryParameter("cp_geo_id", geoId);
            this.uriBuilder.appendQueryParameter("cp_geo_name", this.geoName);
            this.uriBuilder.appendQueryParameter("cp_geotag_id", this.geoTagId);
            this.uriBuilder.appendQueryParameter("cp_sessionid", this.sessionId);
            this.uriBuilder.appendQueryParameter("cp_dwell", this.dwell);
        }
    }
}
