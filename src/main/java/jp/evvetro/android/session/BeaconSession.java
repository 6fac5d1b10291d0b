/*
 * Holds one stored beacon session as string fields: the beacon id, the session id, the start time
 * and the last update time. The fields are public and can be written directly. Each getter returns
 * its field, but throws through Intrinsics.throwUninitializedPropertyAccessException while that
 * field is still null, so callers must set a field before calling its getter.
 */
package jp.evvetro.android.session;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class BeaconSession {

    public String sessionBeaconId;
    public String beaconSessionId;
    /**
     * The recorders read this back with DateUtils2.parseDate using the pattern "yyyy/MM/dd
     * HH:mm:ss.SSS". Text that cannot be parsed with that pattern makes sighting and departure
     * creation return null.
     */
    public String startSessionTime;
    public String lastUpdateSessionTime;

    @NonNull
    public final String getSessionBeaconId() {
        String sessionBeaconId = this.sessionBeaconId;
        if (sessionBeaconId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionBeaconId");
            // Getters never return null, because "throw null" raises a NullPointerException if
            // throwUninitializedPropertyAccessException returns normally. Direct field access bypasses this and can still yield null.
            throw null;
        }
        return sessionBeaconId;
    }

    @NonNull
    public final String getBeaconSessionId() {
        String beaconSessionId = this.beaconSessionId;
        if (beaconSessionId == null) {
            Intrinsics.throwUninitializedPropertyAccessException("beaconSessionId");
            throw null;
        }
        return beaconSessionId;
    }

    @NonNull
    public final String getStartSessionTime() {
        String startSessionTime = this.startSessionTime;
        if (startSessionTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("startSessionTime");
            throw null;
        }
        return startSessionTime;
    }

    @NonNull
    public final String getLastUpdateSessionTime() {
        String lastUpdateSessionTime = this.lastUpdateSessionTime;
        if (lastUpdateSessionTime == null) {
            Intrinsics.throwUninitializedPropertyAccessException("lastUpdateSessionTime");
            throw null;
        }
        return lastUpdateSessionTime;
    }
}
