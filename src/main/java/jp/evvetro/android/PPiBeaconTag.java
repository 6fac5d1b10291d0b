/*
 * Holds a fixed tag id, name and kind that are read through PPTagInf, plus one changeable link to
 * a PPiBeaconTagVisit. getElement follows that link to the visit's PPiBeaconVisit and returns its
 * beacon. It can therefore return a beacon only after setParentBeaconTagVisit has been called.
 */
package jp.evvetro.android;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * iBeaconに紐づけられているタグの情報を格納or提供する
 */
public final class PPiBeaconTag implements Serializable, PPTagInf {

    private static final long serialVersionUID = 1L;
    public static final Companion Companion = new Companion(null);

    @NonNull
    private final String tagId;
    @NonNull
    private final String tagName;
    @NonNull
    private final String tagKind;

    // 親のPPiBeaconTagVisitへの参照
    @Nullable
    private PPiBeaconTagVisit parentBeaconTagVisit;
    @Nullable
    @Override
    public final PPElementInf getElement() {
        // Null comes back when no parent was set, or when the parent visit was built without a
        // PPiBeaconVisit, which the PPiBeaconTagVisit constructor allows.
        if (parentBeaconTagVisit != null) {
            PPiBeaconVisit pPiBeaconVisit = parentBeaconTagVisit.getPpiBeaconVisit();
            if (pPiBeaconVisit != null) return pPiBeaconVisit.getPPiBeacon();
        }
        return null;
    }

    public final void setParentBeaconTagVisit(@NonNull PPiBeaconTagVisit parentBeaconTagVisit) {
        Intrinsics.checkNotNullParameter(parentBeaconTagVisit, "parentBeaconTagVisit");
        this.parentBeaconTagVisit = parentBeaconTagVisit;
    }

    public PPiBeaconTag(@NonNull String tagId, @NonNull String tagName, @NonNull String tagKind) {
        Intrinsics.checkNotNullParameter(tagId, "tagId");
        Intrinsics.checkNotNullParameter(tagName, "tagName");
        Intrinsics.checkNotNullParameter(tagKind, "tagKind");
        this.tagId = tagId;
        this.tagName = tagName;
        this.tagKind = tagKind;
        // A new tag starts unlinked, so getElement returns null until setParentBeaconTagVisit is
        // called.
        parentBeaconTagVisit = null;
    }

    @Override
    @Nullable
    public final String getEvent() {
        // Always null, because this tag type carries no event value.
        return null;
    }

    /**
     * Returns the same text that buildBeaconTagSessionJson uses as its key for the tag id.
     */
    @Override
    @NonNull
    public final String getTargetTagDir() { return "beacon_tag_id";    }

    @NonNull
    public final String getTagKind() {
        return tagKind;
    }

    @Override
    @NonNull
    public final String getTagId() {
        return tagId;
    }

    public final String getTagName() {
        return tagName;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}
