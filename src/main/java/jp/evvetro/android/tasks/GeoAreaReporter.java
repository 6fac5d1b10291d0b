/*
 * Turns a geo area result into a local event through EventSender for the statuses "at", "inside"
 * and "left". Each report reads the area from the result and joins its tag IDs with pipes. It
 * returns without sending when the area has no tags. For "at" and "left" the last EventSender flag
 * comes from EventSender.shouldSend, using an interval stored in ProfilePrefs. "inside" always
 * passes false. The other helpers make session IDs, convert GeoPoints to Location objects and
 * build tag lists for a status.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.evvetro.android.PPGeoArea;
import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.PPGeoAreaTag;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.data.entity.GeoPoint;
import jp.evvetro.android.data.entity.Waypoint;
import jp.evvetro.android.notification.store.ProfilePrefs;

import kotlin.NoWhenBranchMatchedException;

public class GeoAreaReporter {
    /**
     * All Helper methods are static, so this instance is not needed to call them.
     */
    public static final Helper helper = new Helper();

    /**
     * ヘルパークラス
     */
    public static final class Helper {

        /**
         * 接近報告を行う
         * @param context コンテキスト
         * @param geoAreaID 対象のGeoAreaID
         * @param geoAreaResult Geo判定の状態
         */
        public static void reportAt(Context context, String geoAreaID, PPGeoAreaResult geoAreaResult) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaID, "geoAreaID");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaResult, "geoAreaResult");

            PPGeoArea area = geoAreaResult.getPpGeoArea();

            // The tags are joined before anything is sent; a null result means the area has no
            // tags, and then no event is sent.
            String serializedGeoAreaTag = joinTagIds(area.getTags());
            String dwellTime = String.valueOf(geoAreaResult.getDwellTime());
            if (serializedGeoAreaTag == null) {
                return;
            }

            String geoAreaName = area.getGeoAreaName();
            String geoAreaSessionID = geoAreaResult.getGeoAreaSessionID();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaName, "geoName");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dwellTime, "dwell");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaSessionID, "sessionId");

            // The interval is read under the PP_SEND_GEO_AT key and is 86400 when the key is
            // absent; the answer becomes the last sendLocalEvent argument.
            boolean shouldSend = EventSender.shouldSend(
                    context,
                    "at",
                    ProfilePrefs.getPrefs(context).getInt(ProfilePrefs.SendIntervalKey.PP_SEND_GEO_AT.name(), 60 * 60 * 24)
            );
            EventSender.INSTANCE.sendLocalEvent(
                    context,
                    "at",
                    geoAreaID,
                    geoAreaName,
                    serializedGeoAreaTag,
                    dwellTime,
                    geoAreaSessionID,
                    shouldSend
            );
        }

        /**
         * InsideのLog送信
         * @param context コンテキスト
         * @param geoAreaID 対象のGeoAreaID
         * @param geoAreaResult Geo判定の状態
         */
        public static void reportInside(Context context, String geoAreaID, PPGeoAreaResult geoAreaResult) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaID, "geoAreaID");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaResult, "geoAreaResult");
            PPGeoArea area = geoAreaResult.getPpGeoArea();

            String serializedGeoAreaTag = joinTagIds(area.getTags());
            String dwellTime = String.valueOf(geoAreaResult.getDwellTime());
            if (serializedGeoAreaTag == null) {
                return;
            }

            String geoAreaName = area.getGeoAreaName();
            String geoAreaSessionID = geoAreaResult.getGeoAreaSessionID();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaName, "geoName");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dwellTime, "dwell");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaSessionID, "sessionId");

            // No interval check is made for "inside"; the last flag is always false.
            EventSender.INSTANCE.sendLocalEvent(
                    context,
                    "inside",
                    geoAreaID,
                    geoAreaName,
                    serializedGeoAreaTag,
                    dwellTime,
                    geoAreaSessionID,
                    false
            );
        }

        /**
         * LeftのLog送信
         * @param context コンテキスト
         * @param geoAreaID 対象のGeoAreaID
         * @param geoAreaResult Geo判定の状態
         */
        public static void reportLeft(Context context, String geoAreaID, PPGeoAreaResult geoAreaResult) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(context, "context");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaID, "geoAreaID");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaResult, "geoAreaResult");

            PPGeoArea area = geoAreaResult.getPpGeoArea();

            String geoAreaName = area.getGeoAreaName();
            String serializedGeoAreaTag = joinTagIds(area.getTags());
            String dwellTime = String.valueOf(geoAreaResult.getDwellTime());
            if (serializedGeoAreaTag == null) {
                return;
            }

            String geoAreaSessionID = geoAreaResult.getGeoAreaSessionID();
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaName, "geoName");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(dwellTime, "dwell");
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaSessionID, "sessionId");

            // Same as in reportAt, but with the PP_SEND_GEO_LEFT key and the "left" action.
            boolean shouldSend = EventSender.shouldSend(
                    context,
                    "left",
                    ProfilePrefs.getPrefs(context).getInt(ProfilePrefs.SendIntervalKey.PP_SEND_GEO_LEFT.name(), 60 * 60 * 24)
            );
            EventSender.INSTANCE.sendLocalEvent(
                    context,
                    "left",
                    geoAreaID,
                    geoAreaName,
                    serializedGeoAreaTag,
                    dwellTime,
                    geoAreaSessionID,
                    shouldSend
            );
        }

        /**
         * タグをパイプで区切った文字列で取得
         * @param geoAreaTags タグリスト
         * @return パイプ区切りのタグリスト（タグが存在しない場合はnull）
         */
        private static String joinTagIds(List<PPGeoAreaTag> geoAreaTags) {
            // Only a null or empty list gives null; a list whose IDs are all empty gives an empty
            // string, and the report methods still send with it.
            if (geoAreaTags == null || geoAreaTags.isEmpty() == true) {
                return null;
            }
            StringBuilder builder = new StringBuilder("");
            for (PPGeoAreaTag geoTag : geoAreaTags) {
                // タグIDが空のものは除外
                if (TextUtils.isEmpty(geoTag.getGeoAreaTagID())) {
                    continue;
                }

                // パイプ区切りの文字列に変換
                if (!TextUtils.isEmpty(builder.toString())) {
                    builder.append("|");
                }
                builder.append(geoTag.getGeoAreaTagID());
            }

            return builder.toString();
        }

        /**
         * ユニークIDを生成する
         * @return UUID
         */
        public static String randomSessionId() {
            // A random version 4 UUID in its 36-character text form.
            String sessionId = UUID.randomUUID().toString();
            kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(sessionId, "UUID.randomUUID().toString()");
            return sessionId;
        }

        /**
         * GeoPointリストを変換する
         * @param geoAreaID エリアID
         * @param points GeoPointリスト
         * @return Locationリスト
         */
        public static List<Location> buildLocations(String geoAreaID, List<GeoPoint> points) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(geoAreaID, "geoAreaID");
            // Always returns a list and never null; a null or empty input gives an empty list.
            List<Location> locations = new ArrayList<>();

            // Locationに変換
            if (points != null && !points.isEmpty()) {
                for (GeoPoint point : points) {
                    // geoAreaID is used as the provider name of each Location, and only latitude
                    // and longitude are set.
                    Location location = new Location(geoAreaID);
                    location.setLatitude(point.pointLatitude);
                    location.setLongitude(point.pointLongitude);
                    locations.add(location);
                }
            }
            return locations;
        }

        /**
         * タグリストを構築
         * @param waypoints 通過点リスト
         * @param status ステータス
         * @return タグリスト
         */
        public static List<PPGeoAreaTag> buildTags(List<Waypoint> waypoints, PPGeoAreaResult.PPGeoAreaResultStatus status) {
            kotlin.jvm.internal.Intrinsics.checkNotNullParameter(status, "status");
            List<PPGeoAreaTag> geoAreaTags = new ArrayList<>();
            // The status is mapped inside the loop, so an unmatched status throws only when there
            // is at least one waypoint.
            if (waypoints != null && !waypoints.isEmpty()) {
                for (Waypoint waypoint : waypoints) {
                    String statusStr;
                    switch (status) {
                        case PP_GEO_AREA_RESULT_STATUS_INSIDE:
                            statusStr = "inside";
                            break;
                        case PP_GEO_AREA_RESULT_STATUS_AT:
                            statusStr = "at";
                            break;
                        case PP_GEO_AREA_RESULT_STATUS_LEFT:
                            statusStr = "left";
                            break;
                        default:
                            // Any enum value other than the three handled ones throws, so a new
                            // status needs its own case here.
                            throw new NoWhenBranchMatchedException();
                    }
                    // String.valueOf turns a null title2 into the text "null"; memo is passed as
                    // is, followed by the status text.
                    geoAreaTags.add(
                            new PPGeoAreaTag(String.valueOf(waypoint.title2), waypoint.memo, statusStr)
                    );
                }
            }
            return geoAreaTags;
        }

        /**
         * Private, so the only instance is the helper field above.
         */
        private Helper() {
        }

    }
}
