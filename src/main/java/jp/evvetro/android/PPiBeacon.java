/*
 * Abstract base for a beacon that other code sees through PPElementInf. A subclass supplies
 * getBeaconID, which getId returns unchanged, while getKind always reports "beacon". The name and
 * the tag list can be changed and are null until their setters run.
 */
package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;
import java.util.List;

/** iBeaconの属性を格納するクラス */
public abstract class PPiBeacon implements Serializable, PPElementInf {

    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion(null);

    private String name;
    @Nullable
    private List<PPiBeaconTag> tags;

    /**
     * ビーコン固有のIDを取得する
     * @return 文字列
     */
    abstract public String getBeaconID();

    /**
     * 名前を設定する
     * @param name 名前
     */
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getKind() { return "beacon";  }

    public String getName() { return name; }

    @Override
    @NonNull
    public String getId() {
        // The id reported through PPElementInf is exactly what the subclass returns from
        // getBeaconID, so the two always agree.
        return getBeaconID();
    }

    /**
     * iBeaconに含まれるタグのリストを返す
     * @return iBeaconに含まれるタグのリスト
     */
    public final @Nullable List<PPiBeaconTag> getTags() {
        // Returns the stored list as it is, which is null when setTags was never called or was
        // given null.
        return tags;
    }

    /**
     * iBeaconに含まれるタグのリストを設定する
     * @param tags iBeaconに含まれるタグのリスト
     */
    public final void setTags(@Nullable List<PPiBeaconTag> tags) {
        this.tags = tags;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
