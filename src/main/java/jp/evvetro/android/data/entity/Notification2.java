/*
 * Notification entity whose notificationId has no default and is read through a getter that throws
 * until it is set, while title3, body and channelId start empty and priority and badgeCount start
 * at zero. The setters reject null, so once set through setNotificationId the id can only become
 * null by direct field assignment.
 */
package jp.evvetro.android.data.entity;

import kotlin.jvm.internal.Intrinsics;

public final class Notification2 extends BaseModel {
        private static final long serialVersionUID = -2845557550336743953L;

        public static final Companion companion = new Companion((byte) 0);

        /**
         * Null until setNotificationId runs; reading the field directly gives null where
         * getNotificationId would throw.
         */
        public String notificationId;

        public String title3 = "";
        public String body = "";
        public String channelId = "";
        public int priority;
        public int badgeCount;

        // Throws when the id has not been set yet.
        public final String getNotificationId() {
                String str = this.notificationId;
                if (str != null) {
                        return str;
                }
                // Throws Kotlin's UninitializedPropertyAccessException naming the property; the
                // throw null after it only satisfies the compiler, since this call never returns.
                Intrinsics.throwUninitializedPropertyAccessException("notificationId");
                throw null;
        }

        public final void setNotificationId(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.notificationId = str;
        }

        /**
         * Writes title3, leaving BaseModel.title unchanged.
         */
        public final void setTitle2(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.title3 = str;
        }

        public final void setBody(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.body = str;
        }

        public final void setChannelId(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.channelId = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
