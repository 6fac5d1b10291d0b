/*
 * Contact entity built on BaseModel: name, email, phone, address, zip, country and memo default to
 * empty strings, latitude and longitude default to 0.0, and entries is a list of ShopItem that
 * starts null. Each string setter runs the same null check as the base setters before it assigns.
 * Its own serialVersionUID versions this class separately from the base.
 */
package jp.evvetro.android.data.entity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Contact extends BaseModel {
        private static final long serialVersionUID = -7152655768995914904L;

        public static final Companion companion = new Companion((byte) 0);

        public String name = "";
        public String email = "";
        public String phone = "";
        public String address = "";
        public String zip = "";
        public String country = "";
        /**
         * Coordinates read 0.0 until set, and that cannot be told apart from a real point at
         * latitude 0, longitude 0.
         */
        public double latitude;
        public double longitude;
        public String memo = "";
        /**
         * Null until assigned, so callers must check it before iterating; no setter exists for it.
         */
        public List<ShopItem> entries;

        public final void setName(String str) {
                // Throws on null before assigning, so a failed call leaves the old name in place.
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.name = str;
        }

        public final void setEmail(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.email = str;
        }

        public final void setPhone(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.phone = str;
        }

        public final void setAddress(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.address = str;
        }

        public final void setZip(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.zip = str;
        }

        public final void setCountry(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.country = str;
        }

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
