/*
 * Validation error codes: 7001 server data, 7002 SDK input, 7003 internal data.
 */
package jp.evvetro.android.error;

public enum DataValidateErrorCode {
    SERVER_DATA_VALIDATE_EXCEPTION(7001),
    SDK_INPUT_DATA_VALIDATE_EXCEPTION(7002),
    INTERNAL_DATA_VALIDATE_EXCEPTION(7003),
    ;

    public final int code;

    DataValidateErrorCode(int code) {
        this.code = code;
    }
}
