package jp.evvetro.android.error.exception;

import android.database.SQLException;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.evvetro.android.error.DeadObjectErrorCode;
import jp.evvetro.android.error.ErrorCategory;
import jp.evvetro.android.error.FileErrorCode;
import jp.evvetro.android.error.NetworkErrorCode;
import jp.evvetro.android.error.OutOfMemoryErrorCode;
import jp.evvetro.android.error.SqlErrorCode;

/**
 * Turns any Throwable into a PpBaseException carrying an SDK error code.
 */
public final class ExceptionWrapper {
    public static final ExceptionWrapper INSTANCE = new ExceptionWrapper();

    private ExceptionWrapper() {
    }

    public static final PpBaseException wrap(Throwable throwable) {
        int errorCode;
        // A null input still yields an exception, coded 7902, so callers never get null back.
        if (throwable == null) {
            return new PpBaseException("Exception is Null.", ErrorCategory.EXCEPTION.code);
        }
        // Codes are chosen from the concrete class name; a name matching none of the listed
        // classes ends with 7902.
        String name = throwable.getClass().getName();
        if (v.d_2.b(name, SQLException.class.getName())) {
            errorCode = SqlErrorCode.SQL_EXCEPTION.code;
        } else if (v.d_2.b(name, RuntimeException.class.getName())) {
            errorCode = ErrorCategory.RUNTIME_EXCEPTION.code;
        } else if (v.d_2.b(name, DeadObjectException.class.getName())) {
            errorCode = DeadObjectErrorCode.DEAD_OBJECT_EXCEPTION.code;
        } else if (!v.d_2.b(name, SSLException.class.getName()) && !v.d_2.b(name, SocketException.class.getName()) && !v.d_2.b(name, SocketTimeoutException.class.getName()) && !v.d_2.b(name, TimeoutException.class.getName())) {
            errorCode = v.d_2.b(name, FileNotFoundException.class.getName()) ? FileErrorCode.FILE_EXCEPTION.code : v.d_2.b(name, IOException.class.getName()) ? ErrorCategory.IO_EXCEPTION.code : v.d_2.b(name, Exception.class.getName()) ? ErrorCategory.EXCEPTION.code : v.d_2.b(name, OutOfMemoryError.class.getName()) ? OutOfMemoryErrorCode.OUT_OF_MEMORY_EXCEPTION.code : v.d_2.b(name, Error.class.getName()) ? ErrorCategory.ERROR.code : ErrorCategory.EXCEPTION.code;
        } else {
            errorCode = NetworkErrorCode.NETWORK_EXCEPTION.code;
        }
        String message = throwable.getMessage();
        // Null or empty messages are replaced so the wrapped exception always has text.
        if (TextUtils.isEmpty(message)) {
            message = "Error Message is Null or Empty.";
        }
        if (message == null) {
            v.d_2.m();
            throw null;
        }
        return new PpBaseException(message, throwable, errorCode);
    }

    /**
     * Selects the SDK exception subclass named by errorName; an empty name defers to the
     * one-argument wrap.
     */
    public static PpBaseException wrap(Throwable throwable, String errorName) {
        v.d_2.g(errorName, "errorName");
        if (throwable == null) {
            return new PpBaseException("Exception is Null(errorName:" + errorName + ").", ErrorCategory.EXCEPTION.code);
        } else if (TextUtils.isEmpty(errorName)) {
            return wrap(throwable);
        } else {
            if (v.d_2.b(errorName, InternalDataException.class.getName())) {
                return new InternalDataException(throwable);
            }
            if (v.d_2.b(errorName, SdkInputException.class.getName())) {
                return new SdkInputException(throwable);
            }
            if (v.d_2.b(errorName, ServerApiException.class.getName())) {
                return new ServerApiException(throwable);
            }
            // Unrecognised names keep the cause but get the generic 7902 code.
            return new PpBaseException("Error Name is different(errorName:" + errorName + ").", throwable, ErrorCategory.EXCEPTION.code);
        }
    }
}
