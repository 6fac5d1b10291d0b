/*
 * Records one beacon tag visit and does not change after construction: the tag, the start and last
 * update times, a primitive dwell time and a session id. It also holds an optional PPiBeaconVisit
 * it came from and an optional list of PPiBeaconVisit. VisitFactoryHelpers.createBeaconTagVisit
 * passes its arguments straight to this constructor. PPiBeaconTag.getElement reads
 * getPpiBeaconVisit through its parent link to reach a beacon.
 */
package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

/** iBeaconのタグの到着、滞在、滞在終了を管理するクラス */
public final class PPiBeaconTagVisit implements Serializable {

    /**
     * The fixed serialVersionUID keeps stored instances readable after compatible changes to the
     * class, but changing field types or removing fields can still break reading them.
     */
    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion(null);

    @NonNull
    private final PPiBeaconTag pPiBeaconTag;
    @NonNull
    private final Date startTime;
    @NonNull
    private final Date lastUpdateTime;
    /**
     * This is a primitive long, unlike the nullable Long in PPiBeaconVisit, so a tag visit always
     * has a dwell time; createBeaconTagVisit passes the value through unchanged.
     */
    private final long dwellTime;
    @NonNull
    private final String beaconTagSessionID;

    /**
     * iBeaconTagの到着、滞在、滞在終了を管理するクラスのコンストラクタ
     * @param ppiBeaconVisit この到着の元となった到着
     * @param ppiBeaconVisitList この到着に含まれるの到着リスト
     * @param pPiBeaconTag ビーコンタグデータクラス
     * @param startTime このBeaconTagVisitの開始時間
     * @param lastUpdateTime このBeaconTagVisitの最終更新時間
     * @param dwellTime 滞在時間
     * @param beaconTagSessionID このBeaconTagVisitのセッションID。ARRIVEからDEPARTまで全てのBeaconTagVisitに同じIDが付与される。
     */
    public PPiBeaconTagVisit(@Nullable PPiBeaconVisit ppiBeaconVisit,
                      @Nullable List<PPiBeaconVisit> ppiBeaconVisitList,
                      @NonNull PPiBeaconTag pPiBeaconTag,
                      @NonNull Date startTime, @NonNull Date lastUpdateTime,
                      long dwellTime, @NonNull String beaconTagSessionID){
        // ppiBeaconVisit and ppiBeaconVisitList are not checked and may be null; the other
        // references go through Intrinsics.checkNotNullParameter first.
        Intrinsics.checkNotNullParameter(pPiBeaconTag, "pPiBeaconTag");
        Intrinsics.checkNotNullParameter(startTime, "startTime");
        Intrinsics.checkNotNullParameter(lastUpdateTime, "lastUpdateTime");
        Intrinsics.checkNotNullParameter(beaconTagSessionID, "beaconTagSessionID");
        // The optional visit and list are stored as the same references the caller passed, so
        // later changes the caller makes to the list show through getPpiBeaconVisitList.
        this.ppiBeaconVisit = ppiBeaconVisit;
        this.ppiBeaconVisitList = ppiBeaconVisitList;
        this.pPiBeaconTag = pPiBeaconTag;
        this.startTime = startTime;
        this.lastUpdateTime = lastUpdateTime;
        this.dwellTime = dwellTime;
        this.beaconTagSessionID = beaconTagSessionID;
    }

    /**
     * このBeaconTagVisitのセッションID。ARRIVEからDEPARTまで全てのBeaconTagVisitに同じIDが付与される。
     * @return セッションIDの文字列
     */
    public final String getBeaconTagSessionID() { return beaconTagSessionID; }

    /**
     * 滞在時間
     * @return 滞在時間
     */
    public final long getDwellTime() { return dwellTime; }

    /**
     * このBeaconTagVisitの最終更新時間
     * @return 最終更新時間
     */
    @NonNull
    public final Date getLastUpdateTime() { return lastUpdateTime; }

    /**
     * ビーコンタグデータクラス
     * @return ビーコンタグデータクラス
     */
    @NonNull
    public final PPiBeaconTag getPPiBeaconTag() {        return pPiBeaconTag;    }

    /**
     * この到着の元となった到着
     * @return この到着の元となった到着
     */
    @Nullable
    public final PPiBeaconVisit getPpiBeaconVisit() {        return ppiBeaconVisit;    }

    /**
     * PPiBeaconTag.getElement reads this field, and when it is null that method returns null.
     */
    @Nullable
    private final PPiBeaconVisit ppiBeaconVisit;

    /**
     * この到着に含まれるiBeaconの到着リスト
     * @return この到着に含まれるiBeaconの到着リスト
     */
    @Nullable
    public final List<PPiBeaconVisit> getPpiBeaconVisitList() {
        return ppiBeaconVisitList;
    }

    /**
     * getPpiBeaconVisitList returns this field as it is, and it may be null.
     */
    @Nullable
    private final List<PPiBeaconVisit> ppiBeaconVisitList;

    /**
     * このBeaconTagVisitの開始時間
     * @return 到着時間
     */
    @NonNull
    public final Date getStartTime() {
        return startTime;
    }

    /**
     * An empty holder reached through the static Companion field; the marker constructor only
     * calls the private one.
     */
    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
