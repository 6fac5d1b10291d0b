package jp.evvetro.android.beacon;

import android.content.Context;

/**
 * Location history upload, tracking type "to_be_location", with cp_act "history".
 */
public final class LocationHistoryRequest extends TrackingRequest {
    public static final Companion companion = new Companion((byte) 0);
    private final String meshHistory;
    private final String detailHistory;
    private final String timeZone;

    public LocationHistoryRequest(Context context, String mMeshHistory, String mDetailHistory, String timeZone) {
        super(context);
        this.meshHistory = mMeshHistory;
        this.detailHistory = mDetailHistory;
        this.timeZone = timeZone;
    }

    @Override
    public final String trackingType() {
        return "to_be_location";
    }

    @Override
    public final void appendParams() {
        this.urlBuilder.appendQueryParameter("cp_act", "history");
        // loc carries the mesh history and point the detail history; tz is appended between them.
        this.urlBuilder.appendQueryParameter("loc", this.meshHistory);
        this.urlBuilder.appendQueryParameter("tz", this.timeZone);
        this.urlBuilder.appendQueryParameter("point", this.detailHistory);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
