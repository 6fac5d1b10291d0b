/*
 * Validation exception for SDK input, created with code 7002; the cause form prefixes the cause's
 * message with PPSDKInputException and takes its class name and stack trace.
 */
package jp.evvetro.android.error.exception;

import jp.evvetro.android.error.DataValidateErrorCode;

public final class SdkInputException extends PpBaseException {
    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    public SdkInputException() {
        super("PPSDKInputException", DataValidateErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.code);
    }

    public SdkInputException(Throwable t) {
        // A null t fails at t.getMessage() before the parameter check runs; a null message prints
        // as null.
        super("PPSDKInputException: " + t.getMessage(), t, DataValidateErrorCode.SDK_INPUT_DATA_VALIDATE_EXCEPTION.code);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
        setErrorName(t.getClass().getName());
    }
}
