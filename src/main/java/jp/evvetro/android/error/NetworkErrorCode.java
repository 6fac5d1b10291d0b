/*
 * Error code 7400, given by ExceptionWrapper to socket, SSL and timeout failures.
 */
package jp.evvetro.android.error;

public enum NetworkErrorCode {
    NETWORK_EXCEPTION;

    public final int code;

    NetworkErrorCode() {
        this.code = 7400;
    }
}
