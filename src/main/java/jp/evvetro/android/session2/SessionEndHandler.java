/*
 * Manages the end of a stored beacon tag session. buildTagVisit reads the session's saved start
 * time and turns the session into a final tag visit that spans from that start to now.
 * deleteSession then removes the session's line from pp_t_session.txt. Both use the file,
 * directory and time pattern that SessionStartWriter and SessionVisitBuilder use.
 */
package jp.evvetro.android.session2;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.session.BeaconTagSession;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;

public final class SessionEndHandler extends BeaconVisitFactory {
    /**
     * The instance has no state, and every method is static.
     */
    public static final SessionEndHandler INSTANCE = new SessionEndHandler();

    private SessionEndHandler() {}

    public static PPiBeaconTagVisit buildTagVisit(PPiBeaconTag ppiBeaconTag, PPiBeaconVisit beaconVisit,
            List<PPiBeaconVisit> beaconVisitList, BeaconTagSession existingTagSession) {
        Date now = new Date();
        Date startTagSessionTime;
        try {
            // The pattern must match the one used when the session was saved, or parsing fails. An
            // exception and a null result are handled the same way.
            startTagSessionTime = DateUtils2.parseDate(existingTagSession.getStartTagSessionTime(),
                    "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            startTagSessionTime = null;
        }
        if (startTagSessionTime == null) {
            // Null means no visit could be built, for example when the stored start time is
            // missing or was saved in another format.
            return null;
        }

        // Measured from the stored session start, so the counter grows with each later call for
        // the same session.
        long inStoreCounter = DateUtils2.getElapsedSeconds(now, startTagSessionTime);
        // Passing the stored session id makes the visit continue that tag session instead of
        // opening a new one.
        return BeaconVisitFactory.VisitFactoryHelpers.createBeaconTagVisit(
                beaconVisit,
                beaconVisitList,
                ppiBeaconTag,
                startTagSessionTime,
                now,
                inStoreCounter,
                existingTagSession.getBeaconTagSessionId());
    }

    public static void deleteSession(Context context, String beaconTagSessionId) {
        // The session line is found by its tag session id in the app's session directory.
        LocalFileStore.INSTANCE.deleteLine(
                "pp_t_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"),
                beaconTagSessionId);
    }
}
