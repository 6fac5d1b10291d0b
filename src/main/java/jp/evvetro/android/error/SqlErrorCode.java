/*
 * Single error code 7100, assigned by ExceptionWrapper to android.database.SQLException.
 */
package jp.evvetro.android.error;

public enum SqlErrorCode {
    SQL_EXCEPTION;

    public final int code;

    SqlErrorCode() {
        this.code = 7100;
    }
}
