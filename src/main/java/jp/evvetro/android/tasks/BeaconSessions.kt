/*
 * Reads, finds and parses beacon and beacon-tag session records. Each record is one line of JSON
 * text in pp_session.txt or pp_t_session.txt in the app's session directory. A caller loads the
 * lines, finds the first line that contains the exact id field text, and parses that line into a
 * BeaconSession or BeaconTagSession. splitBeaconId separately checks that a beacon id has three
 * "_"-separated parts.
 */
package jp.evvetro.android.tasks

import android.content.Context
import jp.evvetro.android.session.BeaconSession
import jp.evvetro.android.session.BeaconTagSession
import jp.evvetro.android.util.LocalFileStore
import org.json.JSONException
import org.json.JSONObject

/**
 * ビーコンセッションのタスクを担うクラス.
 */
open class BeaconSessions {
    companion object {
        /**
         * ビーコンIDを「_」で分割する
         *
         * @param beaconId ビーコンID
         * @return 分割結果 (3要素でない場合はnull)
         */
        fun splitBeaconId(beaconId: String): Array<String>? {
            // Limit 0 means no limit, and only trailing empty parts are dropped. "a_b_c_" gives
            // three parts and is returned; "a__c" keeps its middle empty part and is also
            // returned; "a_b" gives null.
            val regex = Regex("_")

            val ss = regex.split(beaconId, 0).dropLastWhile { it.isEmpty() }.toTypedArray()

            return if(3 != ss.size) null else ss
        }

        /**
         * ビーコンのセッション情報を返す
         *
         * @param allBeaconSessionInfoList ビーコンセッションリスト
         * @param beaconId                 対象のビーコンID
         * @return Beaconセッション情報.
         */
        fun findBeaconSession(allBeaconSessionInfoList: List<String>, beaconId: String): String? {
            // The match is a plain substring test on the raw line, so it needs the key, colon and
            // quotes written with no spaces. An empty list gives null.
            for (sessionList in allBeaconSessionInfoList) {
                // The id is wrapped in its JSON key and quotes, as for tag sessions; the first
                // matching line is returned.
                val idField = "beacon_id\":\"$beaconId\""

                if (sessionList.contains(idField)) {
                    return sessionList
                }
            }
            return null
        }

        /**
         * ビーコンセッション履歴を含むファイルからすべてのビーコンセッションを取り出す.
         *
         * @param context コンテキスト
         * @return ビーコンセッションリスト
         */
        fun loadSessionList(context: Context): List<String>? {
            // The result may be null, and findBeaconSession takes a non-null list, so callers must
            // check first.
            return LocalFileStore.readLines(
                "pp_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/")
            )
        }

        /**
         * ビーコンのセッション情報のJsonオブジェクトを生成
         *
         * @param sessionInfo ビーコンセッション情報
         * @return beaconSession
         */
        fun parseSessionInfo(sessionInfo: String): BeaconSession {
            // A JSONException stops at the first missing or bad key. Fields set before it keep
            // their values, the rest keep BeaconSession's defaults, and the partly filled object
            // is returned without an error.
            val beaconSession = BeaconSession()
            try {
                val jo = JSONObject(sessionInfo)
                beaconSession.beaconSessionId = jo.getString("beacon_session_id")
                beaconSession.lastUpdateSessionTime = jo.getString("beacon_last_update_time")
                beaconSession.sessionBeaconId = jo.getString("beacon_id")
                beaconSession.startSessionTime = jo.getString("beacon_start_time")
            } catch (e: JSONException) {
                e.message
            }
            return beaconSession
        }

        /**
         * ビーコンタグセッションリストから対象のセッション情報を返す
         *
         * @param allBeaconTagSessionInfoList ビーコンタグセッションリスト
         * @param beaconTagId                 ビーコンタグID
         * @return ビーコンタグセッション情報
         */
        fun findTagSession(
            allBeaconTagSessionInfoList: List<String>,
            beaconTagId: String
        ): String? {
            // Same substring rule as findBeaconSession, applied to the beacon_tag_id field.
            for (sessionList in allBeaconTagSessionInfoList) {
                val tagId = "beacon_tag_id\":\"$beaconTagId\""

                if (sessionList.contains(tagId)) {
                    return sessionList
                }
            }
            return null
        }

        /**
         * ビーコンタグセッション履歴を含むファイルからすべてのビーコンタグセッションを取り出す.
         *
         * @param context コンテキスト
         * @return ビーコンタグセッションリスト
         */
        fun loadTagSessionList(context: Context): List<String>? {
            // Same directory as loadSessionList but a separate file, and it may also return null.
            return LocalFileStore.readLines(
                "pp_t_session.txt",
                LocalFileStore.getAppDirPath(context, "/files/ppsdk2/session/")
            )
        }

        /**
         * ビーコンタグのセッション情報のJsonオブジェクトを生成
         *
         * @param tagSessionInfo ビーコンタグセッション情報
         * @return BeaconTagSession
         */
        fun parseTagSessionInfo(tagSessionInfo: String): BeaconTagSession {
            // Same partial-fill behaviour as parseSessionInfo. The keys are read in the order
            // shown, so a bad beacon_tag_id leaves every field at its default.
            val beaconTagSession = BeaconTagSession()
            try {
                val jsonObject = JSONObject(tagSessionInfo)
                beaconTagSession.beaconTagId = jsonObject.getString("beacon_tag_id")
                beaconTagSession.beaconTagSessionId =
                    jsonObject.getString("beacon_tag_session_id")
                beaconTagSession.lastUpdateTagSessionTime =
                    jsonObject.getString("beacon_tag_last_update_time")
                beaconTagSession.sessionBeaconIds =
                    jsonObject.getString("session_beacon_ids")
                beaconTagSession.startTagSessionTime =
                    jsonObject.getString("beacon_tag_start_time")
            } catch (e: JSONException) {
                e.message
            }
            return beaconTagSession
        }
    }
}
