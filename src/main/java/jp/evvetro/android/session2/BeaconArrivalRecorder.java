/*
 * Starts a beacon stay. createArriveVisit builds the ARRIVE event, and writeBeaconSession stores
 * the session as one JSON line in pp_session.txt in the app's session directory. Both methods are
 * static, and the singleton instance holds no state.
 */
package jp.evvetro.android.session2;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Date;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;

import kotlin.jvm.internal.Intrinsics;

/**
 * Beaconの到着時処理を行う
 */
public final class BeaconArrivalRecorder extends BeaconVisitFactory {
    public static final BeaconArrivalRecorder instance = new BeaconArrivalRecorder();

    private BeaconArrivalRecorder() {}

    public static PPiBeaconVisit createArriveVisit(@NonNull PPiBeacon ppiBeacon, int rssi) {
        Intrinsics.checkNotNullParameter(ppiBeacon, "ppiBeacon");
        // The same Date serves as both the start and the last update, and the dwell time is 0,
        // because the stay begins at this instant.
        Date now = new Date();
        return VisitFactoryHelpers.createBeaconVisit(ppiBeacon, now, now, VisitFactoryHelpers.generateSessionId(), 0L, rssi, PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_ARRIVE);
    }

    public static void writeBeaconSession(@NonNull Context context, @NonNull String beaconId, @NonNull String beaconSessionId, @NonNull Date startDate) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(beaconId, "beaconId");
        Intrinsics.checkNotNullParameter(beaconSessionId, "beaconSessionId");
        Intrinsics.checkNotNullParameter(startDate, "startDate");
        startDate.toString();
        String startTimeText = DateUtils2.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        // Nothing is written when formatting gives null or empty text, so the session is then
        // never recorded and no error is reported.
        if (TextUtils.isEmpty(startTimeText)) return;

        // The start and the last update both take the start text;
        // BeaconSightingRecorder.saveBeaconSession later replaces this line with a newer last
        // update time.
        final String beaconSessionJson = VisitFactoryHelpers.buildBeaconSessionJson(beaconId, beaconSessionId, startTimeText, startTimeText);
        LocalFileStore.INSTANCE.writeLine("pp_session.txt", LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"), beaconSessionJson, true);
    }
}
