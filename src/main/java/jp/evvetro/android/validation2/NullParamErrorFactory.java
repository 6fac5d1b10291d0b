/*
 * Base for checkers whose validate returns null when the object passes or a PpBaseException when
 * it fails. createError builds that exception by wrapping a NullPointerException with the
 * subclass's errorName through ExceptionWrapper.
 */
package jp.evvetro.android.validation2;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.error.exception.PpBaseException;

public abstract class NullParamErrorFactory {

    public boolean failed;

    @NotNull
    public String errorName;

    public NullParamErrorFactory(@NotNull String errorName) {
        Intrinsics.checkNotNullParameter(errorName, "errorName");
        this.errorName = errorName;
    }

    @Nullable
    public abstract PpBaseException validate(@Nullable Object obj);

    @NotNull
    public final PpBaseException createError() {
        // A new error object is built on each call.
        return ExceptionWrapper.wrap(new NullPointerException("Parameter is Null object."), errorName);
    }
}
