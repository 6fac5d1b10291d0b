/*
 * General codes: 7900 IO, 7901 runtime, 7902 generic and fallback, 7903 Error.
 */
package jp.evvetro.android.error;

public enum ErrorCategory {
    IO_EXCEPTION(7900),
    RUNTIME_EXCEPTION(7901),
    EXCEPTION(7902),
    ERROR(7903),
    ;

    public final int code;

    private ErrorCategory(int code) {
        this.code = code;
    }
}
