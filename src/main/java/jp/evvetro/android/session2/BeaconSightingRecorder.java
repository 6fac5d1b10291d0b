/*
 * Handles a beacon that is still in range. createSightingVisit turns a stored BeaconSession into a
 * SIGHTING event that keeps the session's id and start time, and saveBeaconSession rewrites that
 * session's line in pp_session.txt with a new last update time.
 */
package jp.evvetro.android.session2;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.session.BeaconSession;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;

import kotlin.jvm.internal.Intrinsics;

/**
 * Beaconの滞在処理を行う
 */
public final class BeaconSightingRecorder extends BeaconVisitFactory {
    public static final BeaconSightingRecorder instance = new BeaconSightingRecorder();

    private BeaconSightingRecorder() {}

    public static PPiBeaconVisit createSightingVisit(@NonNull PPiBeacon ppiBeacon, int rssi, @NonNull BeaconSession existingBeaconSession) {
        Intrinsics.checkNotNullParameter(ppiBeacon, "ppiBeacon");
        Intrinsics.checkNotNullParameter(existingBeaconSession, "existingBeaconSession");
        Date now = new Date();
        Date sessionStart = null;
        try {
            // A null start field or unparsable text is caught here, which leaves sessionStart null
            // so the method returns null.
            sessionStart = DateUtils2.parseDate(existingBeaconSession.getStartSessionTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            e.getMessage();
        }
        if (sessionStart == null) return null;
        // The dwell time is measured from the stored start, not from the last update, so it covers
        // the whole stay so far.
        long dwellTime = DateUtils2.getElapsedSeconds(now, sessionStart);
        return VisitFactoryHelpers.createBeaconVisit(ppiBeacon, sessionStart, now, existingBeaconSession.getBeaconSessionId(), dwellTime, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    public static void saveBeaconSession(@NonNull Context context, @NonNull String beaconId, @NonNull String beaconSessionId, @NonNull Date startDate, @NonNull Date lastUpdateDate) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(beaconId, "beaconId");
        Intrinsics.checkNotNullParameter(beaconSessionId, "beaconSessionId");
        Intrinsics.checkNotNullParameter(startDate, "startDate");
        Intrinsics.checkNotNullParameter(lastUpdateDate, "lastUpdateDate");
        // If formatDate returns null, the checks in buildBeaconSessionJson throw before the file
        // is touched.
        String beaconSessionJson = VisitFactoryHelpers.buildBeaconSessionJson(beaconId, beaconSessionId, DateUtils2.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS"), DateUtils2.formatDate(lastUpdateDate, "yyyy/MM/dd HH:mm:ss.SSS"));
        // replaceLine receives beaconSessionId along with the new JSON; it is the same id stored
        // under beacon_session_id when the arrival was written.
        LocalFileStore.INSTANCE.replaceLine("pp_session.txt", LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"), beaconSessionId, beaconSessionJson);
    }
}
