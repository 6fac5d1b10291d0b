/*
 * Builds the location tracking request that reports stored location history. The constructor
 * requires non-null mesh history, detail history and time zone strings. appendParameters, run from
 * buildUrl, sends them under the short keys loc, point and tz after the fixed action history.
 */
package jp.evvetro.android.beacon;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

public final class LocationHistoryTracking extends TrackingRequest {
    public static final Companion COMPANION = new Companion((byte) 0);
    private final String meshHistory;
    private final String detailHistory;
    private final String timeZone;

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(byte b) {
            this();
        }
    }

    public LocationHistoryTracking(Context context, String meshHistory, String detailHistory, String timeZone) {
        super(context);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(meshHistory, "mMeshHistory");
        Intrinsics.checkNotNullParameter(detailHistory, "mDetailHistory");
        Intrinsics.checkNotNullParameter(timeZone, "timeZone");
        this.meshHistory = meshHistory;
        this.detailHistory = detailHistory;
        this.timeZone = timeZone;
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final String getType() {
        return "location";
    }

    @Override // jp.evvetro.android.beacon.TrackingRequest
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_act", "history");
        // Unlike cp_act these keys carry no cp_ prefix; the history strings go in exactly as
        // given, and Uri.Builder percent-encodes them as query values.
        this.uriBuilder.appendQueryParameter("loc", this.meshHistory);
        this.uriBuilder.appendQueryParameter("tz", this.timeZone);
        this.uriBuilder.appendQueryParameter("point", this.detailHistory);
    }
}
