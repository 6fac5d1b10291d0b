/*
 * Single labelled value with a unit, each of the three an empty string by default and each with a
 * setter that rejects null; Coupon.details holds a list of these.
 */
package jp.evvetro.android.data.entity;

import kotlin.jvm.internal.Intrinsics;

public final class CouponDetail extends BaseModel {
        private static final long serialVersionUID = -4765582531554269572L;

        public static final Companion companion = new Companion((byte) 0);

        public String label = "";
        /**
         * Kept as a string, so numeric values are neither parsed nor validated here.
         */
        public String value = "";
        public String unit = "";

        public final void setLabel(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.label = str;
        }

        public final void setValue(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.value = str;
        }

        public final void setUnit(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.unit = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
