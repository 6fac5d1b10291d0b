/*
 * Sends stored location history under type "to_be_location", with cp_act fixed to "history". The
 * constructor takes the mesh history, detail history and time zone as ready-made strings.
 * appendParameters appends them as loc, tz and point, in that order, and none of them is checked
 * or skipped.
 */
package jp.evvetro.android.beacon;

import android.content.Context;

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
    public final String getType() {
        return "to_be_location";
    }

    @Override
    public final void appendParameters() {
        this.uriBuilder.appendQueryParameter("cp_act", "history");
        this.uriBuilder.appendQueryParameter("loc", this.meshHistory);
        this.uriBuilder.appendQueryParameter("tz", this.timeZone);
        this.uriBuilder.appendQueryParameter("point", this.detailHistory);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
