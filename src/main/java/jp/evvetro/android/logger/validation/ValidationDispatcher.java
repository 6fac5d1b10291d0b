/*
 * Runs one validation: validate asks the factory for a new checker, and a null result means the
 * object passed, so it returns true; otherwise the factory's handleError receives the exception
 * and the method returns false.
 */
package jp.evvetro.android.logger.validation;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.logger.validation.factory.ValidatorFactory;

public final class ValidationDispatcher {
    public static boolean validate(Context ctx, ValidatorFactory factory, Object obj) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(factory, "factory");
        Intrinsics.checkNotNullParameter(obj, "obj");
        final PpBaseException validate = factory.createChecker().validate(obj);
        if (validate == null) {
            return true;
        } else {
            factory.handleError(ctx, validate);
            return false;
        }
    }
}
