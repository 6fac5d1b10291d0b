/*
 * Shop entity with a name, address, phone, coordinates, a list of ShopItem that starts null and
 * row and column counts that start at zero. The three string setters reject null.
 */
package jp.evvetro.android.data.entity;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class Shop extends BaseModel {
        private static final long serialVersionUID = -8777104129388051604L;

        public static final Companion companion = new Companion((byte) 0);

        public String name = "";
        public String address = "";
        public String phone = "";
        public double latitude;
        public double longitude;
        /**
         * Null until assigned; Contact.entries uses the same ShopItem type.
         */
        public List<ShopItem> items;

        /**
         * Both counts start at zero, and nothing here keeps them consistent with the size of
         * items.
         */
        public int rowCount;
        public int columnCount;

        public final void setName(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.name = str;
        }

        public final void setAddress(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.address = str;
        }

        public final void setPhone(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.phone = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
