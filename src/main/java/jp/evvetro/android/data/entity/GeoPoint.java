/*
 * Point with latitude and longitude plus integer level and tile coordinates, all zero until
 * assigned; Route.points holds a list of these. There are no setters, only public fields.
 */
package jp.evvetro.android.data.entity;

public final class GeoPoint extends BaseModel {
        private static final long serialVersionUID = 8113784838280121067L;

        public static final Companion companion = new Companion((byte) 0);

        public double pointLatitude;
        public double pointLongitude;

        public int level;
        public int tileX;
        public int tileY;

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
