/*
 * Supplies the same lowercase-and-underscore string check as AlphaValidatorFactory, with "|" also
 * allowed.
 */
package jp.evvetro.android.logger.validation.factory;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.error.exception.SdkInputException;
import jp.evvetro.android.logger.validation2.StringValidator;
import jp.evvetro.android.logger.validation2.ValidationRule;

public final class PipeValidatorFactory extends ValidatorFactory {
    @Override
    public final ValidationRule createChecker() {
        StringValidator returnValidator = new StringValidator(SdkInputException.class.getName());
        returnValidator.enabled = true;
        // For example "a_b|c" and the empty string pass, while "A|b" fails on its capital letter.
        returnValidator.setPattern("^[a-z_|]*$");
        return returnValidator;
    }

    @Override
    public final void handleError(Context context, PpBaseException loggerException) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(loggerException, "loggerException");
        // The exception's message is read and discarded; no other action follows a failure.
        loggerException.getMessage();
    }
}
