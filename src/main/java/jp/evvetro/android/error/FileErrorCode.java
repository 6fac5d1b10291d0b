/*
 * Single error code 7500, assigned by ExceptionWrapper to FileNotFoundException.
 */
package jp.evvetro.android.error;

public enum FileErrorCode {
    FILE_EXCEPTION;

    public final int code;

    FileErrorCode() {
        this.code = 7500;
    }
}
