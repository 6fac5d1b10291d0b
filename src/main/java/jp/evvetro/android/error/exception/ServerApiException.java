/*
 * Validation exception for server data, created with code 7001; the cause form prefixes the
 * cause's message with PPServerAPIException and takes its class name and stack trace.
 */
package jp.evvetro.android.error.exception;

import jp.evvetro.android.error.DataValidateErrorCode;

public final class ServerApiException extends PpBaseException {
    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    public ServerApiException() {
        super("PPServerAPIException", DataValidateErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.code);
    }

    public ServerApiException(Throwable t) {
        // A null t fails at t.getMessage() before the parameter check runs; a null message prints
        // as null.
        super("PPServerAPIException: " + t.getMessage(), t, DataValidateErrorCode.SERVER_DATA_VALIDATE_EXCEPTION.code);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
        setErrorName(t.getClass().getName());
    }
}
