package jp.evvetro.android.logger.storage;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public final class UuidPrefs extends PrefsStore {
    @SuppressWarnings("unused")
    public static final Companion Companion = new Companion((byte) 0);

    public UuidPrefs(Context context) {
        super(context, "tccm.cfg");
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * null if "uuid" was never stored or prefs are unavailable. This class only reads it; the SDK
     * writes it (CommonDataStore.setUuid, the same "tccm.cfg" file).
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
