/*
 * Ends a beacon stay. createDepartVisit turns a stored BeaconSession into a DEPART event that
 * keeps the session's id and start time, and the delete methods remove session lines from
 * pp_session.txt in the app's session directory. The two createDepartVisit overloads follow the
 * same steps and differ only in the RSSI: the caller's value or 0.
 */
package jp.evvetro.android.session2;

import android.content.Context;

import androidx.annotation.NonNull;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.session.BeaconSession;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;

import kotlin.jvm.internal.Intrinsics;

/**
 * Beaconの離脱時処理を行う
 */
public final class BeaconDepartureRecorder extends BeaconVisitFactory {
    public static final BeaconDepartureRecorder instance = new BeaconDepartureRecorder();

    private BeaconDepartureRecorder() {}

    public static PPiBeaconVisit createDepartVisit(@NonNull PPiBeacon ppiBeacon, int rssi, @NonNull BeaconSession existingBeaconSession) {
        Intrinsics.checkNotNullParameter(ppiBeacon, "ppiBeacon");
        Intrinsics.checkNotNullParameter(existingBeaconSession, "existingBeaconSession");
        Date now = new Date();
        Date sessionStart = null;
        try {
            // getStartSessionTime throws when its field is null, and that exception is caught
            // below together with any parse failure.
            sessionStart = DateUtils2.parseDate(existingBeaconSession.getStartSessionTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            e.getMessage();
        }
        // A missing or unparsable start time gives null instead of a visit, so callers must handle
        // a null return.
        if (sessionStart == null) return null;
        // The dwell time is what DateUtils2.getElapsedSeconds returns for now and the stored
        // start, and the visit's last update time is now.
        long dwellTime = DateUtils2.getElapsedSeconds(now, sessionStart);
        return VisitFactoryHelpers.createBeaconVisit(ppiBeacon, sessionStart, now, existingBeaconSession.getBeaconSessionId(), dwellTime, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    // RSSIを0として離脱のVisitを生成する
    public static PPiBeaconVisit createDepartVisit(@NonNull PPiBeacon ppiBeacon, @NonNull BeaconSession existingBeaconSession) {
        Intrinsics.checkNotNullParameter(ppiBeacon, "ppiBeacon");
        Intrinsics.checkNotNullParameter(existingBeaconSession, "existingBeaconSession");
        Date now = new Date();
        Date sessionStart = null;
        try {
            sessionStart = DateUtils2.parseDate(existingBeaconSession.getStartSessionTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            e.getMessage();
        }
        if (sessionStart == null) return null;
        long dwellTime = DateUtils2.getElapsedSeconds(now, sessionStart);

        return VisitFactoryHelpers.createBeaconVisit(ppiBeacon, sessionStart, now, existingBeaconSession.getBeaconSessionId(), dwellTime, 0, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_DEPART);
    }

    public static void deleteBeaconSession(@NonNull Context context, @NonNull String beaconSessionId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(beaconSessionId, "beaconSessionId");
        // Passes beaconSessionId to LocalFileStore.deleteLine; it is the same id that the arrival
        // and sighting recorders store under beacon_session_id.
        LocalFileStore.INSTANCE.deleteLine("pp_session.txt", LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"), beaconSessionId);
    }

    public static void deleteSessionLines(@NonNull Context context, @NonNull List<Integer> deleteLineList) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(deleteLineList, "deleteLineList");
        deleteLineList.toString();
        // Removes lines by the integers in deleteLineList rather than by session id;
        // LocalFileStore.deleteLines decides what those integers mean.
        LocalFileStore.INSTANCE.deleteLines("pp_session.txt", LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"), deleteLineList);
    }
}
