package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable record of one Wi-Fi visit event; all fields are final and set once. Date fields are
 * stored and returned as the same objects, so mutating a returned Date changes this visit.
 */
public final class PPWifiVisit implements Serializable {
    @NonNull
    private final PPWifi ppWifi;
    private final int rssi;
    @NonNull
    private final Date startTime;
    @NonNull
    private final Date lastUpdateTime;
    @Nullable
    private final Long dwellTime;
    @NonNull
    private final String wifiSessionID;

    /**
     * Constants are serialized by name, so reordering them keeps old streams readable but renaming
     * one does not.
     */
    public enum PPWifiVisitStatus {
        PP_WIFI_VISIT_STATUS_ARRIVE, PP_WIFI_VISIT_STATUS_SIGHTING, PP_WIFI_VISIT_STATUS_DEPART
    }

    @NonNull
    private final PPWifiVisitStatus ppWifiVisitStatus;

    /** Wifiの到着、滞在、滞在終了を管理するクラスのコンストラクタ
     *
     * @param ppWifi        Wifiデータクラス
     * @param rssi          RSSI（電波強度）
     * @param startTime     このWifiVisitの開始時間
     * @param lastUpdateTime このWifiVisitの最終更新時間
     * @param dwellTime 滞在時間
     * @param wifiSessionID このWifiVisitのセッションID。ARRIVEからDEPARTまで全てのWifiVisitに同じIDが付与される。
     * @param ppWifiVisitStatus WifiVisitのイベント種別。PP_WIFI_VISIT_STATUS_ARRIVE: 到着、 PP_WIFI_VISIT_STATUS_SIGHTING: 滞在中、 PP_WIFI_VISIT_STATUS_DEPART: 離脱
     */
    public PPWifiVisit(@NonNull PPWifi ppWifi, int rssi, @NonNull Date startTime, @NonNull Date lastUpdateTime, @Nullable Long dwellTime, String wifiSessionID, PPWifiVisitStatus ppWifiVisitStatus){
        // Every reference argument except dwellTime goes through Intrinsics.checkNotNullParameter before any field is
        // assigned; dwellTime may be null.
        Intrinsics.checkNotNullParameter(ppWifi, "ppWifi");
        Intrinsics.checkNotNullParameter(startTime, "startTime");
        Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
        Intrinsics.checkNotNullParameter(wifiSessionID, "wifiSessionID");
        Intrinsics.checkNotNullParameter(ppWifiVisitStatus, "ppWifiVisitStatus");
        this.ppWifi = ppWifi;
        this.rssi = rssi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.wifiSessionID= wifiSessionID;
        this.ppWifiVisitStatus = ppWifiVisitStatus;
    }

    /**
     * Keep at 1 so instances serialized earlier still deserialize; change it only with an
     * incompatible field change.
     */
    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion(null);

    /**
     * PPWifi（Wifiデータクラス）のgetter
     * @return PPWifi（Wifiデータクラス）
     */
    public final PPWifi getPpWifi() {
        return ppWifi;
    }

    /**
     * RSSI（電波強度）のgetter
     * @return RSSI
     */
    public final int getRssi() {
        return rssi;
    }

    /**
     * このWifiVisitの開始時間
     * @return 到着時間
     */
    public final Date getStartTime() {
        return startTime;
    }

    /**
     * このWifiVisitの最終更新時間
     * @return 最終更新時間
     */
    public final Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 滞在時間
     * @return 滞在時間
     */
    public final Long getDwellTime() {
        return dwellTime;
    }

    /**
     * このWifiVisitのセッションID。ARRIVEからDEPARTまで全てのWifiVisitに同じIDが付与される。
     * @return WifiSessionIDの文字列
     */
    public final String getWifiSessionID()
    {
        return wifiSessionID;
    }

    /**
     * WifiVisitのイベント種別。 PP_WIFI_VISIT_STATUS_ARRIVE: 到着、 PP_WIFI_VISIT_STATUS_SIGHTING: 滞在中、 PP_WIFI_VISIT_STATUS_DEPART: 離脱
     * @return イベント種別
     */
    public final PPWifiVisitStatus getPpWifiVisitStatus() {
        return ppWifiVisitStatus;
    }

    /**
     * Has no members; the private constructor is reached only through the one taking a marker,
     * which the static field calls with null.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
