/*
 * Route entity: a name, start and end coordinates, a step count, a transport mode code and a total
 * in seconds, plus lists of GeoPoint and Waypoint that are null until assigned. Only name has a
 * checked setter.
 */
package jp.evvetro.android.data.entity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Route extends BaseModel {
        private static final long serialVersionUID = -3521239782352193735L;

        public static final Companion companion = new Companion((byte) 0);

        public String name = "";
        public double startLatitude;
        public double startLongitude;
        public double endLatitude;
        public double endLongitude;
        public int stepCount;
        /**
         * Stored as a raw int; the meaning of each value is not defined here.
         */
        public int transportMode;
        public int totalSeconds;
        /**
         * Null until assigned; nothing here ties its size to stepCount.
         */
        public List<GeoPoint> points;
        public List<Waypoint> waypoints;

        public final void setName(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.name = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
