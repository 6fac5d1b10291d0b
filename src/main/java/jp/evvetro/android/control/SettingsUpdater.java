/*
 * Applies settings to stored client state. The public setters check the values the app passes in,
 * compare them with what ProfilePrefs or UserSegments already holds, and write only on a change;
 * several of them then start a SyncTasks sync. applyConfig walks a ServerSettings response key by
 * key. It deletes stored values that the server reported as null, stores set values that fall
 * within range, and passes changed Wi-Fi scan intervals to the WifiManagerWrapper. All methods are
 * static and take a Context to reach the shared preferences. Writes use apply(), so the in-memory
 * preference changes at once while the disk write happens asynchronously.
 */
package jp.evvetro.android.control;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;

import jp.evvetro.android.config.ServerSettings;
import jp.evvetro.android.config.ServerSettings.ValueState;
import jp.evvetro.android.logger.PPLogger;
import jp.evvetro.android.notification.store.ProfilePrefs;
import jp.evvetro.android.notification.store.ProfilePrefs.PrefKey;
import jp.evvetro.android.notification.store.UserSegments;
import jp.evvetro.android.util.SyncTasks;
import jp.evvetro.android.wifi.WifiManagerWrapper;

/**
 * 設定値の反映・更新を行う
 */
public final class SettingsUpdater {

    /**
     * Singleton instance
     */
    public static final SettingsUpdater INSTANCE = new SettingsUpdater();

    /**
     * アクティブな通知設定
     *
     * @param context context
     * @param active  active
     */
    public static void setActiveNotification(Context context, boolean active) {
        // Returning when the stored flag already matches avoids a needless write and a device-ID
        // sync when nothing changed.
        if (ProfilePrefs.INSTANCE.isActiveNotification(context) == active) return;

        ProfilePrefs.INSTANCE.getPrefs(context).edit()
                .putBoolean(PrefKey.PP_ACTIVE_NOTIFICATION.name(), active).apply();
        // The device-ID sync runs only after the flag has actually changed.
        SyncTasks.syncDeviceId(context);
    }

    /**
     * カスタムID設定または削除
     *
     * @param context  context
     * @param customId customId
     */
    public static void setCustomId(Context context, String customId) {
        // Null is allowed and means remove. A non-null ID of 161 or more characters is rejected
        // before any state is read, while an empty string passes.
        if (customId != null && customId.length() > 160)
            throw new IllegalArgumentException("CustomId is longer than 160.");

        String previous = ProfilePrefs.INSTANCE.getCustomId(context);

        // Removing when nothing is stored does nothing: neither the preference nor the logger's
        // exid is touched.
        if (customId == null && previous == null) {
            // remove sequence cancel
            return;
        }

        if (customId == null) {
            // remove sequence
            ProfilePrefs.INSTANCE.getPrefs(context).edit()
                    .remove(PrefKey.PP_CUSTOM_ID.name()).apply();
            // The logger's exid user data is cleared to an empty string so it stays in step with
            // the removed preference.
            PPLogger.Companion.getInstance(context).setUserData("exid", "");
        } else if (!customId.equals(previous)) {
            // set sequence
            ProfilePrefs.INSTANCE.getPrefs(context).edit()
                    .putString(PrefKey.PP_CUSTOM_ID.name(), customId).apply();
            // Setting the same ID again passes both branches, so the logger is only updated when
            // the stored ID changes.
            PPLogger.Companion.getInstance(context).setUserData("exid", customId);
        }
    }

    /**
     * UserSegment更新
     * 更新があった場合のみ同期する
     *
     * @param context context
     * @param key     Segmentのkey値
     * @param value   Segmentのvalue値
     */
    public static void setUserSegment(Context context, String key, String value) {
        // A key must be non-empty, use only ASCII letters and digits, and have at most 9
        // characters. For example, "age1" passes, "user_id" fails the pattern, and the
        // 10-character "abcdefghij" fails the length check.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("User segment key is null or empty.");
        }
        if (!key.matches("^[0-9A-Za-z]*$")) {
            throw new IllegalArgumentException("User segment key can only use alphanumeric character.");
        }
        if (key.length() > 9) {
            throw new IllegalArgumentException("The length of user segment key is longer than 9.");
        }

        // A null value means remove. Because the pattern uses *, an empty string value passes both
        // checks and is stored like any other value.
        if (value != null) {
            if (!value.matches("^[0-9A-Za-z]*$")) {
                throw new IllegalArgumentException("User segment value can only use alphanumeric character.");
            }
            if (value.length() > 9) {
                throw new IllegalArgumentException("The length of user segment value is longer than 9.");
            }
        }

        String previous = UserSegments.INSTANCE.getSegment(context, key);
        // Removing a segment that is not stored returns early, with no write and no sync.
        if (value == null && previous == null) {
            // remove sequence cancel
            return;
        }

        // With a previous value of "20" and a new value of "30", the code stores "30" and syncs.
        // With "30" and "30" it does nothing. With "30" and null it removes the segment and syncs.
        if (previous == null || !previous.equals(value)) {
            if (value == null) {
                // remove sequence
                UserSegments.INSTANCE.removeSegment(context, key);
            } else {
                // set sequence
                UserSegments.INSTANCE.putSegment(context, key, value);
            }
            // The sync runs only when the segment actually changed. Every sync call in this class
            // passes false here.
            SyncTasks.syncAll(context, false);
        }
    }

    /**
     * 全UserSegment削除
     *
     * @param context context
     */
    public static void clearUserSegments(Context context) {
        // Unlike setUserSegment, clearing always syncs, even when no segments were stored.
        UserSegments.INSTANCE.clearSegments(context);
        SyncTasks.syncAll(context, false);
    }

    /**
     * AppValue設定
     *
     * @param context context
     * @param value   value
     */
    public static void setAppValue(Context context, String value) {
        // The value may be null; otherwise it must be alphanumeric and at most 128 characters, so
        // a 129-character value throws.
        if (value != null) {
            if (!value.matches("^[0-9A-Za-z]*$")) {
                throw new IllegalArgumentException("Value can only use alphanumeric character.");
            }
            if (value.length() > 128) {
                throw new IllegalArgumentException("Value is longer than 128.");
            }
        }

        String previous = ProfilePrefs.INSTANCE.getAppValue(context);
        // Clearing when no app value is stored returns without writing or syncing.
        if (value == null && previous == null) {
            // remove sequence cancel
            return;
        }
        // When the new value is null, putString with null acts as remove on a SharedPreferences
        // editor, so the stored app value is deleted before the sync.
        if (previous == null || !previous.equals(value)) {
            ProfilePrefs.INSTANCE.getPrefs(context).edit()
                    .putString(PrefKey.PP_APP_VALUE.name(), value).apply();
            SyncTasks.syncAll(context, false);
        }
    }

    /**
     * INSTANCE is the only instance, and every method is static.
     */
    private SettingsUpdater() {
    }

    /**
     * 設定値をもとにクライアントの設定値を更新する
     * <br>
     * ValueState.SET_VALUEの項目のみ、範囲内の値で更新する。
     * <br>
     * ValueState.NULL_VALUEの場合、保存されている値を削除する
     *
     * @param context context
     * @param config  ServerSettings
     */
    public static void applyConfig(Context context, ServerSettings config) {
        // Each of the seven keys read below must be present in the response state map. A missing
        // entry throws NullPointerException, and the values handled before it stay written.
        Map<String, ValueState> map = config.getResponseStateMap();

        ValueState beaconArriveRssiState = map.get("beacon_arrive_rssi_threshold");
        if (beaconArriveRssiState == null) throw new NullPointerException();
        // This runs before the SET_VALUE check so that a NULL_VALUE state deletes the stored
        // threshold; any other state leaves it in place here.
        applyDefaultIfNull(context, ProfilePrefs.TimingKey.PP_ARRIVE_RSSI.name(), beaconArriveRssiState);
        if (ValueState.SET_VALUE == beaconArriveRssiState) {
            // If the stored value is -60 and the server sends -70, then -70 is stored. If the
            // server sends 5 or -101, the value is outside -100..0 and is ignored, so -60 is kept.
            if (ProfilePrefs.INSTANCE.getArriveRssi(context) != config.beaconArriveRssiThreshold) {
                int newValue = config.beaconArriveRssiThreshold;
                // 範囲制限をかける
                if (-100 <= newValue && newValue <= 0) {
                    // コミット
                    ProfilePrefs.INSTANCE.getPrefs(context).edit()
                            .putInt(ProfilePrefs.TimingKey.PP_ARRIVE_RSSI.name(), newValue).apply();
                }
            }
        } else {
            ProfilePrefs.INSTANCE.getArriveRssi(context);
        }

        ValueState beaconDepartRssiState = map.get("beacon_depart_rssi_threshold");
        if (beaconDepartRssiState == null) throw new NullPointerException();
        applyDefaultIfNull(context, ProfilePrefs.TimingKey.PP_DEPART_RSSI.name(), beaconDepartRssiState);
        if (ValueState.SET_VALUE == beaconDepartRssiState) {
            // The same rule applies as for the arrive threshold: only a changed value inside
            // -100..0 is stored.
            if (ProfilePrefs.INSTANCE.getDepartRssi(context) != config.beaconDepartRssiThreshold) {
                int newValue = config.beaconDepartRssiThreshold;
                // 範囲制限をかける
                if (-100 <= newValue && newValue <= 0) {
                    // コミット
                    ProfilePrefs.INSTANCE.getPrefs(context).edit()
                            .putInt(ProfilePrefs.TimingKey.PP_DEPART_RSSI.name(), newValue).apply();
                }
            }
        } else {
            ProfilePrefs.INSTANCE.getDepartRssi(context);
        }

        ValueState departDecisionState = map.get("beacon_depart_decision");
        if (departDecisionState == null) throw new NullPointerException();
        applyDefaultIfNull(context, ProfilePrefs.TimingKey.PP_DECISION_TIME.name(), departDecisionState);
        if (ValueState.SET_VALUE == departDecisionState) {
            // The decision time has no range check and is written through setDecisionTime rather
            // than directly through the editor.
            if (ProfilePrefs.INSTANCE.getDecisionTime(context) != config.beaconDepartDecision) {
                int newValue = config.beaconDepartDecision;
                // 範囲制限をかけない
                // コミット
                ProfilePrefs.INSTANCE.setDecisionTime(context, newValue);
            }
        } else {
            ProfilePrefs.INSTANCE.getDecisionTime(context);
        }

        ValueState wifiLowScanIntervalState = map.get("wifi_low_scan_interval");
        if (wifiLowScanIntervalState == null) throw new NullPointerException();
        applyDefaultIfNull(context, ProfilePrefs.WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), wifiLowScanIntervalState);
        if (ValueState.SET_VALUE == wifiLowScanIntervalState) {
            // The accepted range is 60..86400; for example, 30 is ignored while 300 is stored.
            if (ProfilePrefs.INSTANCE.getWifiLowScanInterval(context) != config.wifiLowScanInterval) {
                int newValue = config.wifiLowScanInterval;
                // 範囲制限をかける
                if (60 <= newValue && newValue <= 86400) {
                    // コミット
                    ProfilePrefs.INSTANCE.getPrefs(context).edit()
                            .putInt(ProfilePrefs.WifiScanKey.PP_WIFI_LOW_SCAN_INTERVAL.name(), newValue).apply();

                    int wifiScanInterval = newValue;
                    WifiManagerWrapper manager = WifiManagerWrapper.getInstance();
                    manager.initialize(context);

                    // The new interval goes into the wrapper's scanState as well as the
                    // preference. A running scan is restarted; when no scan is running, only the
                    // values change.
                    manager.scanState.lowScanInterval = wifiScanInterval;
                    if (manager.scanState.running) {
                        WifiManagerWrapper.restartScan(context, null);
                    }

                }
            }
        } else {
            ProfilePrefs.INSTANCE.getWifiLowScanInterval(context);
        }

        // wifiscan interval 設定
        ValueState wifiHighScanIntervalState = map.get("wifi_high_scan_interval");
        if (wifiHighScanIntervalState == null) throw new NullPointerException();
        applyDefaultIfNull(context, ProfilePrefs.WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), wifiHighScanIntervalState);
        if (ValueState.SET_VALUE == wifiHighScanIntervalState) {
            // The high interval's range is 10..3600. On success the wrapper's highScanInterval is
            // updated and a running scan is restarted, in the same way as for the low interval.
            if (ProfilePrefs.INSTANCE.getWifiHighScanInterval(context) != config.wifiHighScanInterval) {
                int newValue = config.wifiHighScanInterval;
                // 範囲制限をかける
                if (10 <= newValue && newValue <= 3600) {
                    // コミット
                    ProfilePrefs.INSTANCE.getPrefs(context).edit()
                            .putInt(ProfilePrefs.WifiScanKey.PP_WIFI_HIGH_SCAN_INTERVAL.name(), newValue).apply();

                    int wifiScanInterval = newValue;
                    WifiManagerWrapper manager = WifiManagerWrapper.getInstance();
                    manager.initialize(context);
                    manager.scanState.highScanInterval = wifiScanInterval;
                    if (manager.scanState.running) {
                        WifiManagerWrapper.restartScan(context, null);
                    }

                }
            }
        } else {
            ProfilePrefs.INSTANCE.getWifiHighScanInterval(context);
        }


        ValueState beaconCreateInterval = map.get("beacon_sighting_log_create_interval");
        if (beaconCreateInterval == null) throw new NullPointerException();
        applyDefaultIfNull(context, ProfilePrefs.SendIntervalKey.PP_CREATE_VISIT.name(), beaconCreateInterval);

        if (ValueState.SET_VALUE == beaconCreateInterval) {
            // The range 0..86400 is inclusive, so 0 is accepted, while 90000 is ignored.
            if (ProfilePrefs.INSTANCE.getCreateVisitCount(context) != config.beaconSightingLogCreateInterval) {
                int newValue = config.beaconSightingLogCreateInterval;
                // 範囲制限をかける
                if (newValue >= 0 && 86400 >= newValue) {
                    // コミット
                    ProfilePrefs.INSTANCE.getPrefs(context).edit()
                            .putInt(ProfilePrefs.SendIntervalKey.PP_CREATE_VISIT.name(), newValue).apply();
                }
            }
        } else {
            ProfilePrefs.INSTANCE.getCreateVisitCount(context);
        }

        ValueState wifiCreateInterval = map.get("wifi_sighting_log_create_interval");
        if (wifiCreateInterval == null) throw new NullPointerException();
        applyDefaultIfNull(context, ProfilePrefs.SendIntervalKey.PP_CREATE_WIFI_VISIT.name(), wifiCreateInterval);

        if (ValueState.SET_VALUE == wifiCreateInterval) {
            // The same 0..86400 rule as the beacon interval applies, stored under the Wi-Fi key.
            if (ProfilePrefs.INSTANCE.getCreateWifiVisitCount(context) != config.wifiSightingLogCreateInterval) {
                int newValue = config.wifiSightingLogCreateInterval;
                // 範囲制限をかける
                if (newValue >= 0 && 86400 >= newValue) {
                    // コミット
                    ProfilePrefs.INSTANCE.getPrefs(context).edit()
                            .putInt(ProfilePrefs.SendIntervalKey.PP_CREATE_WIFI_VISIT.name(), newValue).apply();
                }
            }
        } else {
            ProfilePrefs.INSTANCE.getCreateWifiVisitCount(context);
        }
    }

    /**
     * 通知アイコンスモール
     *
     * @param context context
     * @param icon    icon
     */
    public static void setNotificationSmallIcon(Context context, int icon) {
        // The icon value is stored with no check or change detection, so each call writes.
        ProfilePrefs.INSTANCE.getPrefs(context).edit()
                .putInt(ProfilePrefs.PrefKey.PP_NOTIFICATION_SMALL_ICON.name(), icon).apply();
    }

    /**
     * 通知アイコンラージ
     *
     * @param context context
     * @param icon    icon
     */
    public static void setNotificationLargeIcon(Context context, int icon) {
        ProfilePrefs.INSTANCE.getPrefs(context).edit()
                .putInt(PrefKey.PP_NOTIFICATION_LARGE_ICON.name(), icon).apply();
    }

    /**
     * 通知チャンネル名設定またはクリア
     *
     * @param context     context
     * @param channelName channelName
     */
    public static void setNotificationChannelName(Context context, String channelName) {
        // previous is used only for the comparison. A null channelName always issues a remove,
        // even when nothing was stored.
        String key = PrefKey.PP_NOTIFICATION_CHANNEL_NAME.name();
        String previous = ProfilePrefs.INSTANCE.getNotificationChannelName(context);

        if (channelName == null) {
            // remove sequence
            ProfilePrefs.INSTANCE.getPrefs(context).edit().remove(key).apply();
        } else if (!channelName.equals(previous)) {
            // set sequence
            ProfilePrefs.INSTANCE.getPrefs(context).edit().putString(key, channelName).apply();
        }
    }

    /**
     * 位置情報権限の設定画面を開くかどうかの設定
     *
     * @param context           context
     * @param openLocationFirst openLocationFirst
     */
    public static void setOpenLocationPermissionSetting(Context context, boolean openLocationFirst) {
        // The flag is written on every call, without comparing it to the stored value.
        ProfilePrefs.INSTANCE.getPrefs(context).edit()
                .putBoolean(PrefKey.PP_OPEN_LOCATION_PERMISSION_SETTING.name(), openLocationFirst).apply();
    }

    /**
     * Only NULL_VALUE removes the key; every other state leaves the stored value for applyConfig's
     * own handling.
     */
    private static void applyDefaultIfNull(Context context, String key, ValueState state) {
        if (ValueState.NULL_VALUE == state) {
            ProfilePrefs.INSTANCE.removeKey(context, key);
        }
    }
}
