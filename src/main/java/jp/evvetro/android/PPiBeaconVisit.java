/*
 * Records one beacon visit event and does not change after construction: the beacon, the RSSI, the
 * start and last update times, an optional dwell time, the session id, and whether the event is an
 * arrival, a sighting or a departure. The session2 recorders create it through
 * VisitFactoryHelpers.createBeaconVisit. An arrival gets a new session id, a start equal to its
 * last update, and a dwell time of 0. A sighting or departure reuses the id and start time of a
 * stored session.
 */
package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.Date;

import kotlin.jvm.internal.Intrinsics;

/**
 * iBeaconの到着、滞在、滞在終了を管理するクラス
 */
public final class PPiBeaconVisit implements Serializable {

    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion(null);

    @NonNull
    private final PPiBeacon pPiBeacon;
    /**
     * A departure built by the two-argument createDepartVisit carries 0 here rather than a
     * measured value.
     */
    private final int rssi;
    @NonNull
    private final Date startTime;
    @NonNull
    private final Date lastUpdateTime;
    /**
     * This is a nullable Long, but VisitFactoryHelpers.createBeaconVisit passes a primitive long,
     * so visits built there always have a value, which is 0 for arrivals.
     */
    @Nullable
    private final Long dwellTime;
    /**
     * An arrival takes a new UUID string from generateSessionId, while a sighting or departure
     * copies getBeaconSessionId from the stored BeaconSession; that is how the events of one stay
     * end up sharing this id.
     */
    @NonNull
    private final String beaconSessionID;

    /** iBeaconの滞在の状態を示す種別 */
    public enum PPiBeaconVisitStatus {
        /** 到着イベント */
        PP_IBEACON_VISIT_STATUS_ARRIVE,
        /** 滞在継続イベント */
        PP_IBEACON_VISIT_STATUS_SIGHTING,
        /** 離脱イベント */
        PP_IBEACON_VISIT_STATUS_DEPART
    }

    @NonNull
    private final PPiBeaconVisitStatus pPiBeaconVisitStatus;

    /**
     * iBeaconの滞在を表す滞在管理オブジェクトを生成する。
     * @param ppiBeacon ビーコンデータクラス
     * @param rssi          RSSI（電波強度）
     * @param startTime     このiBeaconVisitの開始時間
     * @param lastUpdateTime このiBeaconVisitの最終更新時間
     * @param dwellTime 滞在時間
     * @param beaconSessionID このiBeaconVisitのセッションID。ARRIVEからDEPARTまで全てのiBeaconVisitに同じIDが付与される。
     * @param pPiBeaconVisitStatus iBeaconVisitのイベント種別。PP_IBEACON_VISIT_STATUS_ARRIVE: 到着、 PP_IBEACON_VISIT_STATUS_SIGHTING: 滞在中、 PP_IBEACON_VISIT_STATUS_DEPART: 離脱
     */
    public PPiBeaconVisit(@NonNull PPiBeacon ppiBeacon, int rssi, @NonNull  Date startTime, @NonNull Date lastUpdateTime,
                   @Nullable Long dwellTime, @NonNull String beaconSessionID,
                   @NonNull PPiBeaconVisitStatus pPiBeaconVisitStatus){
        // Every reference except dwellTime is checked before any field is assigned, so a failing
        // check throws before the object is built.
        Intrinsics.checkNotNullParameter(ppiBeacon, "pPiBeacon");
        Intrinsics.checkNotNullParameter(startTime, "startTime");
        Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
        Intrinsics.checkNotNullParameter(beaconSessionID, "beaconSessionID");
        Intrinsics.checkNotNullParameter(pPiBeaconVisitStatus, "pPiBeaconVisitStatus");
        this.pPiBeacon = ppiBeacon;
        this.rssi = rssi;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconSessionID = beaconSessionID;
        this.pPiBeaconVisitStatus = pPiBeaconVisitStatus;
    }

    /**
     * ビーコンの属性情報を返す
     * @return ビーコンの属性情報を返す
     */
    @NonNull
    public final PPiBeacon getPPiBeacon() {
        return pPiBeacon;
    }

    /**
     * このiBeaconVisitのセッションID。ARRIVEからDEPARTまで全てのiBeaconVisitに同じIDが付与される。
     * @return セッションIDの文字列
     */
    @NonNull
    public final String getBeaconSessionID() { return beaconSessionID; }

    /**
     * RSSI（電波強度）を返す
     * @return RSSI
     */
    public final int getRssi() {
        return rssi;
    }

    /**
     * このiBeaconVisitの開始時間
     * @return 到着時間
     */
    @NonNull
    public final Date getStartTime() {
        return startTime;
    }

    /**
     * このiBeaconVisitの最終更新時間
     * @return 最終更新時間
     */
    @NonNull
    public final Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    /**
     * 滞在時間
     * @return 滞在時間
     */
    @Nullable
    public final Long getDwellTime() {
        return dwellTime;
    }

    /**
     * iBeaconVisitのイベント種別。 PP_IBEACON_VISIT_STATUS_ARRIVE: 到着、 PP_IBEACON_VISIT_STATUS_SIGHTING: 滞在中、 PP_IBEACON_VISIT_STATUS_DEPART: 離脱
     * @return イベント種別
     */
    @NonNull
    public final PPiBeaconVisitStatus getPPiBeaconVisitStatus() { return pPiBeaconVisitStatus; }

    /**
     * An empty holder reached through the static Companion field.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
