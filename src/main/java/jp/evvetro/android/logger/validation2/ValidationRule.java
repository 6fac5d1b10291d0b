/*
 * Base for validators: validate returns null when the object passes and an exception otherwise,
 * and errorName, taken from the constructor, tags errors such as the one buildNullError wraps.
 */
package jp.evvetro.android.logger.validation2;

import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.error.exception.PpBaseException;
import kotlin.jvm.internal.Intrinsics;

public abstract class ValidationRule {
    /**
     * Set by the factories after construction; this class itself never reads it.
     */
    public boolean enabled;
    public String errorName;

    public abstract PpBaseException validate(Object obj);

    public ValidationRule(String errName) {
        Intrinsics.checkNotNullParameter(errName, "errorName");

        ValidationRule.this.errorName = errName;
    }

    // Error returned when the checked parameter is null.
    public final PpBaseException buildNullError() {
        final ExceptionWrapper instance = ExceptionWrapper.INSTANCE;
        return ExceptionWrapper.wrap(new NullPointerException("Parameter is Null object."), ValidationRule.this.errorName);
    }
}
