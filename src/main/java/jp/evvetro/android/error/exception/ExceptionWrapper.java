/*
 * Turns a Throwable into a PpBaseException carrying a numeric code from the error enums. The
 * one-argument wrap picks the code by the throwable's exact class name and keeps its message,
 * cause and stack trace. The two-argument wrap rebuilds one of the three validation exceptions
 * when errorName names it, and defers to the one-argument form when errorName is empty.
 */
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

public final class ExceptionWrapper {
    public static final ExceptionWrapper INSTANCE = new ExceptionWrapper();

    private ExceptionWrapper() {
    }

    /**
     * A null throwable returns a placeholder exception with code 7902 and no cause instead of
     * throwing.
     */
    public static final PpBaseException wrap(Throwable throwable) {
        int errorCode;
        if (throwable == null) {
            return new PpBaseException("Exception is Null.", ErrorCategory.EXCEPTION.code);
        }
        // Matching is by exact class name, not instanceof, so subclasses miss their parent:
        // UnknownHostException, an IOException subclass, falls through every test and gets 7902,
        // not 7900.
        String name = throwable.getClass().getName();
        if (kotlin.jvm.internal.Intrinsics.areEqual(name, SQLException.class.getName())) {
            errorCode = SqlErrorCode.SQL_EXCEPTION.code;
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(name, RuntimeException.class.getName())) {
            errorCode = ErrorCategory.RUNTIME_EXCEPTION.code;
        } else if (kotlin.jvm.internal.Intrinsics.areEqual(name, DeadObjectException.class.getName())) {
            errorCode = DeadObjectErrorCode.DEAD_OBJECT_EXCEPTION.code;
        } else if (!kotlin.jvm.internal.Intrinsics.areEqual(name, SSLException.class.getName()) && !kotlin.jvm.internal.Intrinsics.areEqual(name, SocketException.class.getName()) && !kotlin.jvm.internal.Intrinsics.areEqual(name, SocketTimeoutException.class.getName()) && !kotlin.jvm.internal.Intrinsics.areEqual(name, TimeoutException.class.getName())) {
            // Remaining exact matches: FileNotFoundException 7500, IOException 7900, Exception
            // 7902, OutOfMemoryError 7300, Error 7903; anything else, such as
            // IllegalStateException, gets 7902.
            errorCode = kotlin.jvm.internal.Intrinsics.areEqual(name, FileNotFoundException.class.getName()) ? FileErrorCode.FILE_EXCEPTION.code : kotlin.jvm.internal.Intrinsics.areEqual(name, IOException.class.getName()) ? ErrorCategory.IO_EXCEPTION.code : kotlin.jvm.internal.Intrinsics.areEqual(name, Exception.class.getName()) ? ErrorCategory.EXCEPTION.code : kotlin.jvm.internal.Intrinsics.areEqual(name, OutOfMemoryError.class.getName()) ? OutOfMemoryErrorCode.OUT_OF_MEMORY_EXCEPTION.code : kotlin.jvm.internal.Intrinsics.areEqual(name, Error.class.getName()) ? ErrorCategory.ERROR.code : ErrorCategory.EXCEPTION.code;
        } else {
            errorCode = NetworkErrorCode.NETWORK_EXCEPTION.code;
        }
        String message = throwable.getMessage();
        // A null or empty message becomes a fixed placeholder, since the PpBaseException
        // constructor rejects a null message.
        if (TextUtils.isEmpty(message)) {
            message = "Error Message is Null or Empty.";
        }
        if (message == null) {
            kotlin.jvm.internal.Intrinsics.throwNpe();
            throw null;
        }
        return new PpBaseException(message, throwable, errorCode);
    }

    /**
     * errorName is compared with the full class names of InternalDataException, SdkInputException
     * and ServerApiException, and a match wraps the throwable with code 7003, 7002 or 7001. Any
     * other non-empty name gives code 7902 and a message quoting it.
     */
    public static PpBaseException wrap(Throwable throwable, String errorName) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(errorName, "errorName");
        if (throwable == null) {
            return new PpBaseException("Exception is Null(errorName:" + errorName + ").", ErrorCategory.EXCEPTION.code);
        } else if (TextUtils.isEmpty(errorName)) {
            return wrap(throwable);
        } else {
            if (kotlin.jvm.internal.Intrinsics.areEqual(errorName, InternalDataException.class.getName())) {
                return new InternalDataException(throwable);
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(errorName, SdkInputException.class.getName())) {
                return new SdkInputException(throwable);
            }
            if (kotlin.jvm.internal.Intrinsics.areEqual(errorName, ServerApiException.class.getName())) {
                return new ServerApiException(throwable);
            }
            return new PpBaseException("Error Name is different(errorName:" + errorName + ").", throwable, ErrorCategory.EXCEPTION.code);
        }
    }
}
