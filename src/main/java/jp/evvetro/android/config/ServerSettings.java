/*
 * Turns a string-to-string response map into typed setting fields and records, for each key,
 * whether its value was usable. The constructor walks a fixed list of keys. For each one it first
 * calls resolveState, which stores SET_VALUE, NULL_VALUE or NO_KEY in responseStateMap, and only
 * on SET_VALUE does it convert the text with parseIntSetting or parseBoolSetting. A failed
 * conversion returns null, leaves the field at its default and overwrites that key's state with
 * NO_KEY, so resolveState has to run before the parse for the final state to be right. Callers
 * read the public fields directly and can use getResponseStateMap to tell a real zero or false
 * apart from a missing or rejected value.
 */
package jp.evvetro.android.config;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class ServerSettings {
    /**
     * Assigned by reference from the constructor argument, not copied. resolveState reads it, so
     * it must be set before the first resolveState call.
     */
    private HashMap<String, String> responseMap;
    /**
     * Holds one entry per key the constructor looked up, with the last state written for that key.
     * A conversion failure therefore replaces an earlier SET_VALUE with NO_KEY. The map is created
     * empty in the constructor and filled only there.
     */
    private Map<String, ValueState> responseStateMap;

    /**
     * Like every int field here, this stays 0 when the key is absent, null, "null" or not a valid
     * int. A 0 alone does not show that the server sent 0; check the state map to tell these cases
     * apart.
     */
    public int statusCode;

    /**
     * Kept as the raw response text, with no parsing or format check. It remains null unless the
     * key holds a non-null value other than "null".
     */
    public String   created;
    public boolean  stop;
    public int      s3ListUpdateInterval;
    public int      permissionRequestInterval;
    public boolean  geoareaStop;
    public int      geoareaDetectLimit;
    public boolean  polygonEnable;
    public boolean  beaconStop;
    public int      beaconArriveRssiThreshold;
    public int      beaconDepartRssiThreshold;
    public int      beaconDepartDecision;
    public int      beaconDetectLimit;
    public boolean  wifiStop;
    public int      wifiLowScanInterval;
    public int      wifiHighScanInterval;
    public boolean  timePushStop;
    public boolean  ppm2IbeaconVisit;
    public boolean  ppm2IbeaconTagVisit;
    public boolean  ppm2PpbeaconVisit;
    public boolean  ppm2PpbeaconTagVisit;
    public boolean  ppm2Location;
    public boolean  ppm2WifiVisit;
    public boolean  ppm2WifiTagVisit;
    public boolean  ppm2WifiDetect;
    public boolean  ppm2Error;
    public boolean  toBeLocation;

    public int      beaconSightingLogCreateInterval;
    public int      wifiSightingLogCreateInterval;
    public int      sendLogInterval;
    public int      toBeLocationLogWifiRssiThreshold;
    public int      cacheLogLifetime;
    public boolean  vlUser;
    public boolean  vlArea;
    public boolean  vlError;
    public boolean  vlAreaUpdate;
    public int      vlAreaGetInterval;
    public int      vlLogSendInterval;
    private int      debugLevel;
    /**
     * The only field with a non-default initial value. It stays true unless the response carries a
     * literal "true" or "false" under its key.
     */
    public boolean  appendDataNoSendFlag = true;
    public int locAccuracy;
    public int locTimestamp;

    /**
     * Outcome of looking up one key. SET_VALUE means the key held text other than null or "null"
     * and, for converted fields, that the text converted. NULL_VALUE means the key exists but its
     * value is null or "null". NO_KEY means the key is absent or its text failed to convert.
     */
    public enum ValueState {
        SET_VALUE,
        NULL_VALUE,
        NO_KEY
    }

    /**
     * Shared instance, built through the public byte constructor.
     */
    public static final ConstructorMarker constructorMarker = new ConstructorMarker((byte) 0);
    public static final class ConstructorMarker {
        private ConstructorMarker() {
        }

        /** コンストラクタ. */
        public ConstructorMarker(byte b) {
            // The byte argument is ignored; this constructor only delegates to the private
            // no-argument one.
            this();
        }
    }


    /**
     * レスポンスのマップから設定値を読み込む.
     * @param responseMap キーと値の文字列マップ
     */
    public ServerSettings(HashMap<String, String> responseMap) {
        // Any exception thrown in this block stops the reading, leaves the remaining fields at
        // their defaults and is swallowed. With a null map, the first resolveState call throws on
        // containsKey, so every field keeps its default and the state map stays empty. Conversion
        // errors never reach this catch because both parse helpers handle their own.
        try {
            this.responseMap = responseMap;
            // Must exist before any resolveState or parse call, since both write to it.
            responseStateMap = new HashMap<>();
            // ステータスコード
            if (ValueState.SET_VALUE == resolveState("status_code")) {
                // For example, "200" gives 200 with state SET_VALUE. "200.0" or " 200" throws
                // inside parseIntSetting, which yields null and state NO_KEY and leaves statusCode
                // at 0.
                Integer value = parseIntSetting("status_code", responseMap.get("status_code"));
                if (value != null) {
                    statusCode = value;
                }
            }
            // 作成日付
            if (ValueState.SET_VALUE == resolveState("created")) {
                // No conversion step, so any non-null text other than "null" is accepted as is.
                created = responseMap.get("created");
            }
            // 停止フラグ
            if (ValueState.SET_VALUE == resolveState("stop")) {
                // Only lowercase "true" or "false" is accepted. "TRUE" or "1" yields null, marks
                // the key NO_KEY and leaves stop false.
                Boolean value = parseBoolSetting("stop", responseMap.get("stop"));
                if (value != null) {
                    stop = value;
                }
            }
            // S3リスト更新インターバル
            if (ValueState.SET_VALUE == resolveState("s3_list_update_interval")) {
                // Text beyond the int range, such as "3000000000", fails to parse and is treated
                // like any other invalid text: a null result, NO_KEY state and the field
                // unchanged.
                Integer key = parseIntSetting("s3_list_update_interval", responseMap.get("s3_list_update_interval"));
                if (key != null) {
                    s3ListUpdateInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("permission_request_interval")) {
                Integer key = parseIntSetting("permission_request_interval", responseMap.get("permission_request_interval"));
                if (key != null) {
                    permissionRequestInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("geoarea_stop")) {
                Boolean key = parseBoolSetting("geoarea_stop", responseMap.get("geoarea_stop"));
                if (key != null) {
                    geoareaStop = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("geoarea_detect_limit")) {
                Integer key = parseIntSetting("geoarea_detect_limit", responseMap.get("geoarea_detect_limit"));
                if (key != null) {
                    geoareaDetectLimit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("polygon_enable")) {
                Boolean key = parseBoolSetting("polygon_enable", responseMap.get("polygon_enable"));
                if (key != null) {
                    polygonEnable = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("beacon_stop")) {
                Boolean key = parseBoolSetting("beacon_stop", responseMap.get("beacon_stop"));
                if (key != null) {
                    beaconStop = key;
                }
            }
            // The RSSI thresholds are stored as given, with no range or sign check; "-70" becomes
            // -70.
            if (ValueState.SET_VALUE == resolveState("beacon_arrive_rssi_threshold")) {
                Integer key = parseIntSetting("beacon_arrive_rssi_threshold", responseMap.get("beacon_arrive_rssi_threshold"));
                if (key != null) {
                    beaconArriveRssiThreshold = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("beacon_depart_rssi_threshold")) {
                Integer key = parseIntSetting("beacon_depart_rssi_threshold", responseMap.get("beacon_depart_rssi_threshold"));
                if (key != null) {
                    beaconDepartRssiThreshold = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("beacon_depart_decision")) {
                Integer key = parseIntSetting("beacon_depart_decision", responseMap.get("beacon_depart_decision"));
                if (key != null) {
                    beaconDepartDecision = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("beacon_detect_limit")) {
                Integer key = parseIntSetting("beacon_detect_limit", responseMap.get("beacon_detect_limit"));
                if (key != null) {
                    beaconDetectLimit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("wifi_stop")) {
                Boolean key = parseBoolSetting("wifi_stop", responseMap.get("wifi_stop"));
                if (key != null) {
                    wifiStop = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("wifi_low_scan_interval")) {
                Integer key = parseIntSetting("wifi_low_scan_interval", responseMap.get("wifi_low_scan_interval"));
                if (key != null) {
                    wifiLowScanInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("wifi_high_scan_interval")) {
                Integer key = parseIntSetting("wifi_high_scan_interval", responseMap.get("wifi_high_scan_interval"));
                if (key != null) {
                    wifiHighScanInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("time_push_stop")) {
                Boolean key = parseBoolSetting("time_push_stop", responseMap.get("time_push_stop"));
                if (key != null) {
                    timePushStop = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_ibeacon_visit")) {
                Boolean key = parseBoolSetting("ppm2_ibeacon_visit", responseMap.get("ppm2_ibeacon_visit"));
                if (key != null) {
                    ppm2IbeaconVisit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_ibeacon_tag_visit")) {
                Boolean key = parseBoolSetting("ppm2_ibeacon_tag_visit", responseMap.get("ppm2_ibeacon_tag_visit"));
                if (key != null) {
                    ppm2IbeaconTagVisit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_ppbeacon_visit")) {
                Boolean key = parseBoolSetting("ppm2_ppbeacon_visit", responseMap.get("ppm2_ppbeacon_visit"));
                if (key != null) {
                    ppm2PpbeaconVisit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_ppbeacon_tag_visit")) {
                Boolean key = parseBoolSetting("ppm2_ppbeacon_tag_visit", responseMap.get("ppm2_ppbeacon_tag_visit"));
                if (key != null) {
                    ppm2PpbeaconTagVisit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_location")) {
                Boolean key = parseBoolSetting("ppm2_location", responseMap.get("ppm2_location"));
                if (key != null) {
                    ppm2Location = key;
                }
            }
            // The keys are read in an order that does not follow the field declarations. Each
            // block is independent, so reordering them changes nothing unless an exception stops
            // the reading partway.
            if (ValueState.SET_VALUE == resolveState("to_be_location")) {
                Boolean key = parseBoolSetting("to_be_location", responseMap.get("to_be_location"));
                if (key != null) {
                    toBeLocation = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_wifi_visit")) {
                Boolean key = parseBoolSetting("ppm2_wifi_visit", responseMap.get("ppm2_wifi_visit"));
                if (key != null) {
                    ppm2WifiVisit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_wifi_tag_visit")) {
                Boolean key = parseBoolSetting("ppm2_wifi_tag_visit", responseMap.get("ppm2_wifi_tag_visit"));
                if (key != null) {
                    ppm2WifiTagVisit = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_wifi_detect")) {
                Boolean key = parseBoolSetting("ppm2_wifi_detect", responseMap.get("ppm2_wifi_detect"));
                if (key != null) {
                    ppm2WifiDetect = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("ppm2_error")) {
                Boolean key = parseBoolSetting("ppm2_error", responseMap.get("ppm2_error"));
                if (key != null) {
                    ppm2Error = key;
                }
            }
            // The interval fields are plain ints taken straight from the text, with no unit
            // conversion or lower bound applied here.
            if (ValueState.SET_VALUE == resolveState("beacon_sighting_log_create_interval")) {
                Integer key = parseIntSetting("beacon_sighting_log_create_interval", responseMap.get("beacon_sighting_log_create_interval"));
                if (key != null) {
                    beaconSightingLogCreateInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("wifi_sighting_log_create_interval")) {
                Integer key = parseIntSetting("wifi_sighting_log_create_interval", responseMap.get("wifi_sighting_log_create_interval"));
                if (key != null) {
                    wifiSightingLogCreateInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("send_log_interval")) {
                Integer key = parseIntSetting("send_log_interval", responseMap.get("send_log_interval"));
                if (key != null) {
                    sendLogInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("to_be_location_log_wifi_rssi_threshold")) {
                Integer key = parseIntSetting("to_be_location_log_wifi_rssi_threshold", responseMap.get("to_be_location_log_wifi_rssi_threshold"));
                if (key != null) {
                    toBeLocationLogWifiRssiThreshold = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("cache_log_lifetime")) {
                Integer key = parseIntSetting("cache_log_lifetime", responseMap.get("cache_log_lifetime"));
                if (key != null) {
                    cacheLogLifetime = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("vl_user")) {
                Boolean key = parseBoolSetting("vl_user", responseMap.get("vl_user"));
                if (key != null) {
                    vlUser = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("vl_area")) {
                Boolean key = parseBoolSetting("vl_area", responseMap.get("vl_area"));
                if (key != null) {
                    vlArea = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("vl_error")) {
                Boolean key = parseBoolSetting("vl_error", responseMap.get("vl_error"));
                if (key != null) {
                    vlError = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("vl_area_update")) {
                Boolean key = parseBoolSetting("vl_area_update", responseMap.get("vl_area_update"));
                if (key != null) {
                    vlAreaUpdate = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("vl_area_get_interval")) {
                Integer key = parseIntSetting("vl_area_get_interval", responseMap.get("vl_area_get_interval"));
                if (key != null) {
                    vlAreaGetInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("vl_log_send_interval")) {
                Integer key = parseIntSetting("vl_log_send_interval", responseMap.get("vl_log_send_interval"));
                if (key != null) {
                    vlLogSendInterval = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("debug_level")) {
                Integer key = parseIntSetting("debug_level", responseMap.get("debug_level"));
                if (key != null) {
                    debugLevel = key;
                }
            }
            // The key is matched as the exact string shown, hyphen included. Any other spelling
            // resolves to NO_KEY, and the flag keeps its initial true.
            if(ValueState.SET_VALUE == resolveState("ppsdk1-24_appenddata_no_send_flag")) {
                Boolean key = parseBoolSetting("ppsdk1-24_appenddata_no_send_flag", responseMap.get("ppsdk1-24_appenddata_no_send_flag"));
                if (key != null) {
                    appendDataNoSendFlag = key;
                }
            }
            if (ValueState.SET_VALUE == resolveState("loc_accuracy")) {
                Integer key = parseIntSetting("loc_accuracy", responseMap.get("loc_accuracy"));
                if (key != null) {
                    locAccuracy = key;
                }
            }
            // As with loc_accuracy, a non-integer value here leaves locTimestamp at 0 and marks
            // the key NO_KEY.
            if (ValueState.SET_VALUE == resolveState("loc_timestamp")) {
                Integer key = parseIntSetting("loc_timestamp", responseMap.get("loc_timestamp"));
                if (key != null) {
                    locTimestamp = key;
                }
            }

            Objects.toString(responseStateMap);
        } catch(Exception e) {
            String error = e.getMessage();
        }
    }

    /**
     * Converts a value with Integer.parseInt and returns null instead of throwing. It is only
     * called after resolveState returned SET_VALUE, so the value is never null or "null" here. A
     * sign is accepted ("-70" gives -70, "+5" gives 5), but whitespace, decimals and overflow are
     * not.
     */
    private Integer parseIntSetting(
            String key,
            String value) {
        Integer result = null;
        try {
            result = Integer.parseInt(value);
        } catch (Exception e) {
            // On failure the key's state is overwritten with NO_KEY, replacing the SET_VALUE that
            // resolveState just stored. The caller then sees null and keeps the field's default.
            String error = e.getLocalizedMessage();
            // 続行
            responseStateMap.put(key, ValueState.NO_KEY);
        }
        return result;
    }

    /**
     * Classifies one key and records the result in responseStateMap before returning it, so every
     * key the constructor checks gets an entry even when its field is skipped. A present key whose
     * value is Java null or the text "null" gives NULL_VALUE. An absent key gives NO_KEY, and
     * anything else gives SET_VALUE.
     */
    private ValueState resolveState(String key) {
        ValueState result;
        // containsKey is needed alongside get because HashMap.get returns null both for a missing
        // key and for a key mapped to null. The second containsKey check in the else branch
        // separates those two cases.
        if (responseMap.containsKey(key)
                && null != responseMap.get(key)
                && !"null".equals(responseMap.get(key))
                ) {
            String value = responseMap.get(key);
            result = ValueState.SET_VALUE;
        } else {
            // キーはあるが値がnullまたは"null"
            if (responseMap.containsKey(key)) {
                result = ValueState.NULL_VALUE;
            } else {
                result = ValueState.NO_KEY;
            }
        }
        // 状態を保存
        responseStateMap.put(key, result);
        return result;
    }

    /**
     * String値をBoolean型に変換.
     * @param key 格納(put)する：キー
     * @param value 変換する値
     * @return true/false/null
     */
    private Boolean parseBoolSetting(String key, String value) {
        Boolean result = null;
        try {
            // Matching is exact and case-sensitive, so "True", " true" or "1" all end with a null
            // result. Boolean.parseBoolean on its own would turn those into false instead of
            // reporting them as unusable.
            if ("true".equals(value) || "false".equals(value)) {
                result = Boolean.parseBoolean(value);
            } else {
                // 変換エラー
            }
        } catch(Exception e) {
            String error = e.getMessage();
            // 変換エラー
        }
        // Any value that was not exactly "true" or "false" marks the key NO_KEY, overwriting the
        // SET_VALUE from resolveState, and the caller leaves the field unchanged.
        if (null == result) {
            responseStateMap.put(key, ValueState.NO_KEY);
        }
        return result;
    }


    /**
     * プライベートフィールドの状態マップを返却する.
     * @return キーごとの状態マップ
     */
    public Map<String, ValueState> getResponseStateMap() {
        // Returns the same map object the constructor filled, not a copy, so changes a caller
        // makes are visible through this object. For example, a response with "wifi_stop" mapped
        // to "null" and no "vl_user" key gives wifi_stop as NULL_VALUE and vl_user as NO_KEY.
        return responseStateMap;
    }

}
