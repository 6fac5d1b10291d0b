/*
 * Runs a validation described by a ValidatorFactory: the factory's checker returns null for a
 * valid object, giving true, or an exception, which is passed to the factory's handleError before
 * false is returned.
 */
package jp.evvetro.android.validation;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.logger.validation.factory.ValidatorFactory;
import kotlin.jvm.internal.Intrinsics;

public final class Validator {

    public static boolean validate(@NotNull Context context, @NotNull ValidatorFactory factory, Object obj) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(factory, "factory");

        PpBaseException exception = factory.createChecker().validate(obj);
        if (exception == null) {
            return true;
        } else {
            factory.handleError(context, exception);
            return false;
        }
    }
}
