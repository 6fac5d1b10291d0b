package jp.evvetro.android.validation;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.validation.factory.ValidatorFactory;
import v.d_2;

public final class Validator {

    /**
     * Returns true when the validator yields no exception. Otherwise the factory reports the
     * exception and false is returned.
     */
    public static boolean validate(@NotNull Context context, @NotNull ValidatorFactory factory, Object obj) {
        d_2.g(context, "context");
        d_2.g(factory, "factory");
        d_2.g(obj, "obj");

        PpBaseException exception = factory.getValidator().validate(obj);
        if (exception == null) {
            return true;
        } else {
            factory.reportError(context, exception);
            return false;
        }
    }
}
