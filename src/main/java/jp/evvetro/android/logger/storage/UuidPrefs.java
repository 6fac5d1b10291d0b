package jp.evvetro.android.logger.storage;

import android.content.Context;

import v.d_2;

public final class UuidPrefs extends PrefsStore {
    @SuppressWarnings("unused")
    public static final Companion Companion = new Companion((byte) 0);

    public UuidPrefs(Context context) {
        super(context, "UUIDPrefs");
        d_2.g(context, "context");
    }

    /**
     * null if "uuid" was never stored or prefs are unavailable. This class only reads it.
     */
    public final String getUuid() {
        return super.getStringPref("uuid");
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
