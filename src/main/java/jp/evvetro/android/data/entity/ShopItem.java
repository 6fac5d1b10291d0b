/*
 * Item entry with a name, code, price and image URL, each an empty string by default and each with
 * a setter that rejects null before assigning.
 */
package jp.evvetro.android.data.entity;

import kotlin.jvm.internal.Intrinsics;

public final class ShopItem extends BaseModel {
        private static final long serialVersionUID = -2656790286109330933L;

        public static final Companion companion = new Companion((byte) 0);

        public String itemName = "";
        public String itemCode = "";
        /**
         * Price kept as text, so no number or currency parsing happens here.
         */
        public String itemPrice = "";
        public String itemImageUrl = "";

        public final void setItemName(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.itemName = str;
        }

        public final void setItemCode(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.itemCode = str;
        }

        public final void setItemPrice(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.itemPrice = str;
        }

        public final void setItemImageUrl(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.itemImageUrl = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
