/*
 * Opens a new beacon tag session. toTagVisit wraps one beacon visit into a tag visit that gets a
 * freshly generated session id, starts and ends at the same moment, and has a zero counter.
 * saveSession stores the session as a JSON line in pp_t_session.txt. SessionVisitBuilder and
 * SessionEndHandler later parse its start time back using the same pattern.
 */
package jp.evvetro.android.session2;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;

public final class SessionStartWriter extends BeaconVisitFactory {
    public static final SessionStartWriter INSTANCE = new SessionStartWriter();

    private SessionStartWriter() {}

    public static PPiBeaconTagVisit toTagVisit(PPiBeaconVisit visit, PPiBeaconTag beaconTag) {
        // At session start the visit list holds only the visit that triggered it.
        ArrayList<PPiBeaconVisit> visitList = new ArrayList<>();
        visitList.add(visit);
        Date now = new Date();
        // Start and end are the same instant and the counter is 0 because the session begins now.
        return BeaconVisitFactory.VisitFactoryHelpers.createBeaconTagVisit(
                visit,
                visitList,
                beaconTag,
                now,
                now,
                0L,
                BeaconVisitFactory.VisitFactoryHelpers.generateSessionId());
    }

    public static void saveSession(Context context, String beaconTagId, String beaconId, String beaconTagSessionId,
            Date startDate) {
        // The one formatted time fills both the start and last update fields, so a new session has
        // zero length until it is updated.
        String startTime = DateUtils2.formatDate(startDate, "yyyy/MM/dd HH:mm:ss.SSS");
        String sessionJson = BeaconVisitFactory.VisitFactoryHelpers.buildBeaconTagSessionJson(
                beaconTagId,
                beaconId,
                beaconTagSessionId,
                startTime,
                startTime);
        LocalFileStore.INSTANCE.writeLine("pp_t_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"), sessionJson, true);
    }
}
