/*
 * Provides shared building blocks for the beacon recorders as static methods of the nested
 * VisitFactoryHelpers. They create random session ids, build JSON lines for beacon and beacon tag
 * sessions, turn shop items into tags, and wrap the PPiBeaconVisit and PPiBeaconTagVisit
 * constructors with null checks. BeaconArrivalRecorder, BeaconSightingRecorder and
 * BeaconDepartureRecorder extend this class and call the helpers through VisitFactoryHelpers. The
 * static helpers field holds an instance that carries no state.
 */
package jp.evvetro.android.session2;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;
import jp.evvetro.android.data.entity.ShopItem;
import jp.evvetro.android.util.StringUtil;

import kotlin.jvm.internal.Intrinsics;

public class BeaconVisitFactory {
    /**
     * Beaconファクトリーで共通となる内部処理clss
     */
    public static final class VisitFactoryHelpers {
        private VisitFactoryHelpers() {}

        /**
         * The byte argument is ignored; it only gives the static helpers field a public way to
         * build this class, whose no-argument constructor is private.
         */
        public VisitFactoryHelpers(byte marker) {
            this();
        }

        /**
         * セッションIDを生成して返す
         */
        public static String generateSessionId() {
            // Returns a new random UUID in the standard 36-character text form on each call, so
            // each arrival gets its own session id.
            String sessionId = UUID.randomUUID().toString();
            Intrinsics.checkNotNullExpressionValue(sessionId, "UUID.randomUUID().toString()");
            return sessionId;
        }

        /**
         * beacon session用のMapからJSONを生成して返す
         */
        public static String buildBeaconSessionJson(String beaconId, String beaconSessionId, String startTime, String lastUpdateTime) {
            Intrinsics.checkNotNullParameter(beaconId, "beaconId");
            Intrinsics.checkNotNullParameter(beaconSessionId, "beaconSessionId");
            Intrinsics.checkNotNullParameter(startTime, "startTime");
            Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
            // A HashMap keeps no insertion order, so the order of fields in the JSON depends on
            // StringUtil.mapToJsonString, and readers should look fields up by key.
            Map<String, String> map = new HashMap<>();
            map.put("beacon_id", beaconId);
            map.put("beacon_session_id", beaconSessionId);
            map.put("beacon_start_time", startTime);
            map.put("beacon_last_update_time", lastUpdateTime);
            return StringUtil.mapToJsonString(map);
        }

        /**
         * beacon tag session用のMapからJSONを生成して返す
         */
        public static String buildBeaconTagSessionJson(String beaconTagId, String sessionBeaconIds, String beaconTagSessionId, String startTime, String lastUpdateTime) {
            Intrinsics.checkNotNullParameter(beaconTagId, "beaconTagId");
            Intrinsics.checkNotNullParameter(sessionBeaconIds, "sessionBeaconIds");
            Intrinsics.checkNotNullParameter(beaconTagSessionId, "beaconTagSessionId");
            Intrinsics.checkNotNullParameter(startTime, "startTime");
            Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
            Map<String, String> map = new HashMap<>();
            map.put("beacon_tag_id", beaconTagId);
            map.put("session_beacon_ids", sessionBeaconIds);
            map.put("beacon_tag_session_id", beaconTagSessionId);
            map.put("beacon_tag_start_time", startTime);
            map.put("beacon_tag_last_update_time", lastUpdateTime);
            return StringUtil.mapToJsonString(map);
        }

        /**
         * 指定のショップ情報リストからPPiBeaconTagリストに変換する
         */
        public static List<PPiBeaconTag> toBeaconTags(List<ShopItem> shopItems) {
            // A new list is returned even for null or empty input, so callers never receive null.
            ArrayList<PPiBeaconTag> beaconTags = new ArrayList<>();
            if (shopItems != null && !shopItems.isEmpty()) {
                for (ShopItem item : shopItems) {
                    // Each item's itemCode, itemPrice and itemImageUrl become the tagId, tagName
                    // and tagKind, in that order. A null in any of them makes the PPiBeaconTag
                    // constructor throw, which stops the conversion.
                    beaconTags.add(new PPiBeaconTag(item.itemCode, item.itemPrice, item.itemImageUrl));
                }
            }
            return beaconTags;
        }

        /**
         * Only the tag, the times and the session id are checked; the source visit and the visit
         * list may be null and are passed to PPiBeaconTagVisit unchanged.
         */
        public static PPiBeaconTagVisit createBeaconTagVisit(PPiBeaconVisit ppiBeaconVisit, List<PPiBeaconVisit> ppiBeaconVisitList, PPiBeaconTag ppiBeaconTag, Date startTime, Date lastUpdateTime, long dwellTime, String beaconTagSessionId) {
            Intrinsics.checkNotNullParameter(ppiBeaconTag, "ppiBeaconTag");
            Intrinsics.checkNotNullParameter(startTime, "startTime");
            Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
            Intrinsics.checkNotNullParameter(beaconTagSessionId, "beaconTagSessionID");
            return new PPiBeaconTagVisit(ppiBeaconVisit, ppiBeaconVisitList, ppiBeaconTag, startTime, lastUpdateTime, dwellTime, beaconTagSessionId);
        }

        /**
         * The primitive dwellTime is boxed when it reaches the constructor's Long parameter, so
         * every visit built here carries a dwell time.
         */
        public static PPiBeaconVisit createBeaconVisit(PPiBeacon ppiBeacon, Date startTime, Date lastUpdateTime, String beaconSessionId, long dwellTime, int rssi, PPiBeaconVisit.PPiBeaconVisitStatus visitStatus) {
            Intrinsics.checkNotNullParameter(ppiBeacon, "ppiBeacon");
            Intrinsics.checkNotNullParameter(startTime, "startTime");
            Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
            Intrinsics.checkNotNullParameter(beaconSessionId, "beaconSessionId");
            Intrinsics.checkNotNullParameter(visitStatus, "visitStatus");
            return new PPiBeaconVisit(ppiBeacon, rssi, startTime, lastUpdateTime, dwellTime, beaconSessionId, visitStatus);
        }
    }

    /**
     * Created once when the class loads, with a zero marker; the helper methods are static and do
     * not use this instance.
     */
    public static final VisitFactoryHelpers helpers = new VisitFactoryHelpers((byte) 0);
}
