/*
 * Stop on a route with a memo, a title2 string and an integer order; only memo has a checked
 * setter and an empty default, while title2 starts null.
 */
package jp.evvetro.android.data.entity;

import kotlin.jvm.internal.Intrinsics;

public final class Waypoint extends BaseModel {
        private static final long serialVersionUID = -4122945524397081980L;

        public static final Companion companion = new Companion((byte) 0);

        public String memo = "";
        public String title2;
        /**
         * Starts at zero; nothing here keeps order values unique or sorted within a route.
         */
        public int order;

        public final void setMemo(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.memo = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
