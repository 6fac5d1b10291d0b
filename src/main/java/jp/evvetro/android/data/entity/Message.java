/*
 * Non-final entity with a public body, a private text reached only through its accessors, and a
 * retry counter. Unlike the other entities, setText has no null check, so getText returns null
 * until text is first set or after null is passed in.
 */
package jp.evvetro.android.data.entity;

public class Message extends BaseModel {
        private static final long serialVersionUID = 7921968653979559199L;

        public static final Companion companion = new Companion((byte) 0);

        public String body;
        private String text;
        /**
         * Starts at zero; nothing here increments it or sets a limit.
         */
        public int retryCount;

        public void setText(String str) {
                this.text = str;
        }

        public String getText() {
                return this.text;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
