/*
 * Single error code 7200, which ExceptionWrapper assigns to DeadObjectException.
 */
package jp.evvetro.android.error;

public enum DeadObjectErrorCode {
    DEAD_OBJECT_EXCEPTION;

    public final int code;

    DeadObjectErrorCode() {
        this.code = 7200;
    }
}
