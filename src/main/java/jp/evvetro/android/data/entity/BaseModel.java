/*
 * Every entity class shown here except ApiResult extends this base and inherits three text fields
 * that start as empty strings and two int fields that start at zero. The setters reject null
 * through Kotlin's runtime check, but the fields are public, so direct assignment can still store
 * null. The companion object has no members.
 */
package jp.evvetro.android.data.entity;

import java.io.Serializable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Serializable base of the entity classes.
 */
public abstract class BaseModel implements Serializable {
        /**
         * Fixed value so that serialized instances stay readable while the class shape stays
         * compatible; changing it makes previously serialized objects fail to deserialize.
         */
        private static final long serialVersionUID = 8941773703749238933L;

        public static final Companion companion = new Companion((byte) 0);

        public String title = "";
        public String subtitle = "";
        public String summary = "";

        public int rank;
        public int score;

        public final void setTitle(String str) {
                // Throws when str is null, so the field keeps its old value; the same check guards
                // every setter in this class.
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.title = str;
        }

        public final void setSubtitle(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.subtitle = str;
        }

        public final void setSummary(String str) {
                Intrinsics.checkNotNullParameter(str, "<set-?>");
                this.summary = str;
        }

        public static final class Companion {
                private Companion() {
                }

                public /* synthetic */ Companion(byte b) {
                        this();
                }
        }
}
