/*
 * Validation exception for internal data, created with code 7003; the cause form prefixes the
 * cause's message and takes its class name and stack trace.
 */
package jp.evvetro.android.error.exception;

import jp.evvetro.android.error.DataValidateErrorCode;

public final class InternalDataException extends PpBaseException {
    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    public InternalDataException() {
        super("PPInternalDataException", DataValidateErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.code);
    }

    public InternalDataException(Throwable t) {
        // t.getMessage() runs before the null check, so a null t throws NullPointerException here;
        // a null message shows as the text null.
        super("PPInternalDataException: " + t.getMessage(), t, DataValidateErrorCode.INTERNAL_DATA_VALIDATE_EXCEPTION.code);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
        setErrorName(t.getClass().getName());
    }
}
