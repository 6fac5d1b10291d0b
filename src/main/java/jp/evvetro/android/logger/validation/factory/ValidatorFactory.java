/*
 * Pairs a rule builder with a failure handler; ValidationDispatcher.validate builds a new rule per
 * call and calls handleError only on failure.
 */
package jp.evvetro.android.logger.validation.factory;

import android.content.Context;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.logger.validation2.ValidationRule;

public abstract class ValidatorFactory {
    public abstract ValidationRule createChecker();

    public abstract void handleError(final Context context, final PpBaseException loggerException);
}
