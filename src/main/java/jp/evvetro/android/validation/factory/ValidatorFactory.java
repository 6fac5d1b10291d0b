package jp.evvetro.android.validation.factory;

import android.content.Context;

import jp.evvetro.android.error.exception.PpBaseException;
import jp.evvetro.android.validation2.NullParamErrorFactory;

/**
 * Supplies the rule that Validator checks a value with, and reports the rule's failure.
 */
public abstract class ValidatorFactory {
    public abstract NullParamErrorFactory getValidator();

    public abstract void reportError(Context context, PpBaseException exception);
}
