/*
 * Base Throwable of the SDK's error types, adding a numeric errorCode and an errorName that
 * toString prints in place of the class name.
 */
package jp.evvetro.android.error.exception;

public class PpBaseException extends Throwable {
    public int errorCode;
    /**
     * Defaults to the runtime class name; the no-argument constructor leaves errorCode at 0.
     */
    public String errorName = getClass().getName();

    public PpBaseException() {
    }

    public PpBaseException(String errorMessage, int errorCode) {
        super(errorMessage);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        this.errorCode = errorCode;
    }

    /**
     * Takes the cause's class name as errorName and copies the cause's stack trace, so the printed
     * trace shows the cause's frames rather than where the wrapper was built.
     */
    public PpBaseException(String errorMessage, Throwable t, int errorCode) {
        super(errorMessage, t);
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(errorMessage, "errorMessage");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(t, "t");
        this.errorCode = errorCode;
        this.errorName = t.getClass().getName();
        setStackTrace(t.getStackTrace());
    }

    public final void setErrorName(String errorName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(errorName, "<set-?>");
        this.errorName = errorName;
    }

    @Override // java.lang.Throwable
    public String toString() {
        String errorName = this.errorName;
        String localizedMessage = getLocalizedMessage();
        return localizedMessage == null ? errorName : errorName + ": " + localizedMessage;
    }
}
