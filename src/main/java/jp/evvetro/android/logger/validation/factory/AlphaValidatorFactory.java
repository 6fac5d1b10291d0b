/*
 * Supplies a string check restricted to lowercase letters and underscores, for use with
 * ValidationDispatcher.
 */
package jp.evvetro.android.logger.validation.factory;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.error.exception.SdkInputException;
import jp.evvetro.android.logger.validation2.StringValidator;
import jp.evvetro.android.logger.validation2.ValidationRule;

public final class AlphaValidatorFactory extends ValidatorFactory {
    @Override
    public final ValidationRule createChecker() {
        StringValidator returnValidator = new StringValidator(SdkInputException.class.getName());
        returnValidator.enabled = true;
        // Read as a regular expression, this admits "job_key" and also the empty string, since *
        // allows zero characters, but rejects "Job" or "a-b".
        returnValidator.setPattern("^[a-z_]*$");
        return returnValidator;
    }

    @Override
    public final void handleError(Context context, PpBaseException loggerException) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(loggerException, "loggerException");
        // Only the message is read and dropped, so the dispatcher's false return is the sole sign
        // of failure.
        loggerException.getMessage();
    }
}
