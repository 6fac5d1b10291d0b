/*
 * Coupon entity: code, title4, description, start and end dates, terms and image URL default to
 * empty strings, and details holds CouponDetail rows and is null until assigned. Most text fields
 * have a setter that rejects null; imageUrl and details are set only by direct assignment.
 */
package jp.evvetro.android.data.entity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Coupon extends BaseModel {
        private static final long serialVersionUID = 1496565255129554823L;

        public static final Companion companion = new Companion((byte) 0);

        public String code = "";
        public String title4 = "";
        public String description = "";
        /**
         * Both dates are kept as raw strings; nothing here parses them or checks that the start
         * comes before the end.
         */
        public String startDate = "";
        public String endDate = "";
        public String terms = "";
        /**
         * Has no checked setter, so it can only be set by direct assignment, which also allows
         * null.
         */
        public String imageUrl = "";
        public List<CouponDetail> details;

        public final void setCode(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.code = str;
        }

        /**
         * Stores into title4, not into a field named title3, and leaves BaseModel.title unchanged.
         */
        public final void setTitle3(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.title4 = str;
        }

        public final void setDescription(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.description = str;
        }

        public final void setStartDate(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.startDate = str;
        }

        public final void setEndDate(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.endDate = str;
        }

        public final void setTerms(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.terms = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
