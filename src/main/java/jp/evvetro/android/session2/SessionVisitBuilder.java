/*
 * Rebuilds visits from stored sessions and rewrites a stored tag session. updateTagVisit measures
 * a live tag visit from the stored tag session start to now, as SessionEndHandler does.
 * toBeaconVisit turns a Shop entity and a stored BeaconSession into a sighting visit, taking both
 * times from the stored session instead of the clock. saveBeaconSession joins the beacon ids and
 * replaces the stored line for the tag session id in pp_t_session.txt. All times use the pattern
 * "yyyy/MM/dd HH:mm:ss.SSS".
 */
package jp.evvetro.android.session2;

import android.content.Context;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.data.entity.Shop;
import jp.evvetro.android.session.BeaconSession;
import jp.evvetro.android.session.BeaconTagSession;
import jp.evvetro.android.util.DateUtils2;
import jp.evvetro.android.util.LocalFileStore;
import jp.evvetro.android.util.StringUtil;

public final class SessionVisitBuilder extends BeaconVisitFactory {
    public static final SessionVisitBuilder INSTANCE = new SessionVisitBuilder();

    private SessionVisitBuilder() {}

    /**
     * Returns null when the stored start time cannot be parsed. Otherwise it returns a tag visit
     * that keeps the existing session id and the original start time.
     */
    public static PPiBeaconTagVisit updateTagVisit(PPiBeaconTag ppiBeaconTag, PPiBeaconVisit visit,
            List<PPiBeaconVisit> visitList, BeaconTagSession existingTagSession) {
        Date now = new Date();
        Date startTagSessionTime;
        try {
            startTagSessionTime = DateUtils2.parseDate(existingTagSession.getStartTagSessionTime(),
                    "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            startTagSessionTime = null;
        }
        if (startTagSessionTime == null) {
            return null;
        }

        // Now is read at call time, so repeated updates of one session give growing counters from
        // the same start.
        long inStoreCounter = DateUtils2.getElapsedSeconds(now, startTagSessionTime);
        return BeaconVisitFactory.VisitFactoryHelpers.createBeaconTagVisit(
                visit,
                visitList,
                ppiBeaconTag,
                startTagSessionTime,
                now,
                inStoreCounter,
                existingTagSession.getBeaconTagSessionId());
    }

    public static PPiBeaconVisit toBeaconVisit(Shop bdEntity, BeaconSession beaconSession) {
        // The Shop items become the tags attached to the beacon built below.
        List<PPiBeaconTag> tags = BeaconVisitFactory.VisitFactoryHelpers.toBeaconTags(bdEntity.items);
        PPAppleiBeacon beacon = new PPAppleiBeacon(
                bdEntity.name,
                bdEntity.rowCount,
                bdEntity.columnCount,
                bdEntity.address,
                tags);

        String beaconSessionId = beaconSession.getBeaconSessionId();
        Date now;
        try {
            // The end time is the session's last stored update, not the clock. For example, a
            // start of 2024/01/01 10:00:00.000 and a last update of 2024/01/01 10:05:00.000 give
            // the same counter whenever this runs.
            now = DateUtils2.parseDate(beaconSession.getLastUpdateSessionTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            now = null;
        }
        // If either stored time cannot be parsed, the method returns null and the beacon built
        // above is discarded.
        if (now == null) {
            return null;
        }

        Date startDate;
        try {
            startDate = DateUtils2.parseDate(beaconSession.getStartSessionTime(), "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            startDate = null;
        }
        if (startDate == null) {
            return null;
        }

        long inStoreCounter = DateUtils2.getElapsedSeconds(now, startDate);
        // Visits rebuilt here always carry the sighting status.
        return BeaconVisitFactory.VisitFactoryHelpers.createBeaconVisit(
                beacon,
                startDate,
                now,
                beaconSessionId,
                inStoreCounter,
                0,
                PPiBeaconVisit.PPiBeaconVisitStatus.PP_IBEACON_VISIT_STATUS_SIGHTING);
    }

    /**
     * startTime is stored exactly as given, while lastUpdateDate is formatted here. The caller
     * must therefore pass startTime already in the stored pattern, for example as read back from
     * the session.
     */
    public static void saveBeaconSession(Context context, String beaconTagId, List<String> beaconIdList,
            String beaconTagSessionId, String startTime, Date lastUpdateDate) {
        String lastUpdateTime;
        try {
            lastUpdateTime = DateUtils2.formatDate(lastUpdateDate, "yyyy/MM/dd HH:mm:ss.SSS");
        } catch (Exception e) {
            lastUpdateTime = null;
        }
        if (lastUpdateTime == null) {
            return;
        }
        // The ids are joined with commas into the field where SessionStartWriter stores a single
        // beacon id. A null result stops the save before any line is replaced.
        String beaconIds = StringUtil.joinNonEmpty(beaconIdList, ",");
        if (beaconIds == null) {
            return;
        }
        String sessionJson = BeaconVisitFactory.VisitFactoryHelpers.buildBeaconTagSessionJson(
                beaconTagId,
                beaconIds,
                beaconTagSessionId,
                startTime,
                lastUpdateTime);
        // Replaces the stored line keyed by this tag session id
        LocalFileStore.INSTANCE.replaceLine(
                "pp_t_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/"),
                beaconTagSessionId,
                sessionJson);
    }
}
