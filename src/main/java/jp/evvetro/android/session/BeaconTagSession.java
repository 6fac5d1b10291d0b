package jp.evvetro.android.session;

import androidx.annotation.NonNull;

import v.d_2;

/**
 * Same shape as BeaconSession: public fields that start null, and getters that return a non-null
 * string or throw. lastUpdateTagSessionTime is read straight from the field.
 */
public final class BeaconTagSession {
    public String beaconTagId;
    public String sessionBeaconIds;
    public String beaconTagSessionId;
    public String startTagSessionTime;
    public String lastUpdateTagSessionTime;

    @NonNull
    public final String getBeaconTagId() {
        String beaconTagId = this.beaconTagId;
        if (beaconTagId == null) {
            d_2.n("beaconTagId");
            throw null;
        }
        return beaconTagId;
    }

    @NonNull
    public final String getSessionBeaconIds() {
        String sessionBeaconIds = this.sessionBeaconIds;
        if (sessionBeaconIds == null) {
            d_2.n("sessionBeaconIds");
            // "throw null" raises a NullPointerException if d_2.n returns, so callers never
            // receive null from this getter.
            throw null;
        }
        return sessionBeaconIds;
    }

    @NonNull
    public final String getBeaconTagSessionId() {
        String beaconTagSessionId = this.beaconTagSessionId;
        if (beaconTagSessionId == null) {
            d_2.n("beaconTagSessionId");
            throw null;
        }
        return beaconTagSessionId;
    }

    @NonNull
    public final String getStartTagSessionTime() {
        String startTagSessionTime = this.startTagSessionTime;
        if (startTagSessionTime == null) {
            d_2.n("startTagSessionTime");
            throw null;
        }
        return startTagSessionTime;
    }
}
