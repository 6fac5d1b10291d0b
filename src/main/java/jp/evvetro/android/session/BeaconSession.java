package jp.evvetro.android.session;

import androidx.annotation.NonNull;

import v.d_2;

/**
 * Mutable holder of one stored beacon session; fields are public and start null. The start time is
 * a string that the recorders parse with the "yyyy/MM/dd HH:mm:ss.SSS" pattern.
 */
public final class BeaconSession {

    public String sessionBeaconId;
    public String beaconSessionId;
    public String startSessionTime;
    public String lastUpdateSessionTime;

    @NonNull
    public final String getSessionBeaconId() {
        String sessionBeaconId = this.sessionBeaconId;
        if (sessionBeaconId == null) {
            d_2.n("sessionBeaconId");
            // Getters never return null, because "throw null" raises a NullPointerException if
            // d_2.n returns normally. Direct field access bypasses this and can still yield null.
            throw null;
        }
        return sessionBeaconId;
    }

    @NonNull
    public final String getBeaconSessionId() {
        String beaconSessionId = this.beaconSessionId;
        if (beaconSessionId == null) {
            d_2.n("beaconSessionId");
            throw null;
        }
        return beaconSessionId;
    }

    @NonNull
    public final String getStartSessionTime() {
        String startSessionTime = this.startSessionTime;
        if (startSessionTime == null) {
            d_2.n("startSessionTime");
            throw null;
        }
        return startSessionTime;
    }

    @NonNull
    public final String getLastUpdateSessionTime() {
        String lastUpdateSessionTime = this.lastUpdateSessionTime;
        if (lastUpdateSessionTime == null) {
            d_2.n("lastUpdateSessionTime");
            throw null;
        }
        return lastUpdateSessionTime;
    }
}
