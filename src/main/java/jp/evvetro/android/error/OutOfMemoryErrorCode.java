/*
 * Single error code 7300, assigned by ExceptionWrapper to OutOfMemoryError.
 */
package jp.evvetro.android.error;

public enum OutOfMemoryErrorCode {
    OUT_OF_MEMORY_EXCEPTION;

    public final int code;

    OutOfMemoryErrorCode() {
        this.code = 7300;
    }
}
