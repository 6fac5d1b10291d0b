/*
 * Runs the work a subclass puts in execute() and turns any failure into a null result, trying a
 * second time only when the exception message contains one of the lock or read-only texts. Callers
 * use runWithRetry() and get either execute()'s value or null.
 */
package jp.evvetro.android.data;


import kotlin.jvm.internal.Intrinsics;

public abstract class LockRetry {
    public abstract Object execute();

    /**
     * These are matched as substrings of the exception message, so any longer message that
     * contains one of these texts counts.
     */
    private final String[] lockMessages = new String[]{"database is locked", "database table is locked", "attempt to write a readonly database", "database schema has changed"};
    private final String[] malformedMessages = new String[]{"database disk image is malformed", "file is encrypted or is not a database"};

    // Runs execute() at most twice; only a lock-type failure message leads to another attempt.
    public final Object runWithRetry() {
        // Set once an attempt fails with a lock text and never set back to false, so a later
        // failure keeps the loop going while attempts remain.
        boolean containsLockMsg = false;
        final int maxRetry = 2;
        int count = 0;
        while (count < maxRetry) {
            try {
                return execute();
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    for (String lockMsg : lockMessages) {
                        String message = e.getMessage();
                        if (message == null) Intrinsics.throwNpe();
                        if (message.indexOf(lockMsg) != -1) {
                            containsLockMsg = true;
                        }
                    }
                    if (!containsLockMsg) {
                        for (String malformedMsg : malformedMessages) {
                            String message = e.getMessage();
                            if (message == null) Intrinsics.throwNpe();
                            if (message.indexOf(malformedMsg) != -1) {
                                // A malformed-database match leaves the flag false, so such
                                // failures end with null like unrecognised ones.
                                containsLockMsg = false;
                            }
                        }
                    }
                }
                if (!containsLockMsg) {
                    return null;
                }
                count++;
            }
        }
        // Reached when both attempts fail with the flag set, e.g. two "database is locked"
        // failures in a row.
        return null;
    }

    public static final Companion Companion = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
