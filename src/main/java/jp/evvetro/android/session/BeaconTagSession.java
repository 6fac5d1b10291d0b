/*
 * Holds one stored beacon tag session as public string fields: the tag id, the session beacon ids,
 * the tag session id, the start time and the last update time. Each of the four getters shown
 * throws through Intrinsics.throwUninitializedPropertyAccessException while its field is null. The
 * fields match the five keys that buildBeaconTagSessionJson writes.
 */
package jp.evvetro.android.session;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class BeaconTagSession {
    public String beaconTagId;
    /**
     * A single string that buildBeaconTagSessionJson stores as given under session_beacon_ids, so
     * its format is decided by the code that fills it.
     */
    public String sessionBeaconIds;
    public String beaconTagSessionId;
    public String startTagSessionTime;
    public String lastUpdateTagSessionTime;

    @NonNull
    public final String getBeaconTagId() {
        String beaconTagId = this.beaconTagId;
        if (beaconTagId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("beaconTagId");
            throw null;
        }
        return beaconTagId;
    }

    @NonNull
    public final String getSessionBeaconIds() {
        String sessionBeaconIds = this.sessionBeaconIds;
        if (sessionBeaconIds == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionBeaconIds");
            // "throw null" raises a NullPointerException if throwUninitializedPropertyAccessException returns, so callers never
            // receive null from this getter.
            throw null;
        }
        return sessionBeaconIds;
    }

    @NonNull
    public final String getBeaconTagSessionId() {
        String beaconTagSessionId = this.beaconTagSessionId;
        if (beaconTagSessionId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("beaconTagSessionId");
            throw null;
        }
        return beaconTagSessionId;
    }

    @NonNull
    public final String getStartTagSessionTime() {
        String startTagSessionTime = this.startTagSessionTime;
        if (startTagSessionTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("startTagSessionTime");
            throw null;
        }
        return startTagSessionTime;
    }
}
