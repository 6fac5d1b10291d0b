/*
 * Lists the kinds of session source, each tied to a fixed integer code that SessionRepository
 * stores and maps back on load.
 */
package jp.evvetro.android.session3;

public enum BeaconType {
    IBEACON(1),
    PPBEACON(2),
    GEOAREA(11),
    WIFI(21);

    public static final Companion Companion = new Companion((byte) 0);
    public final int code;

    private BeaconType(int i) {
        this.code = i;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
