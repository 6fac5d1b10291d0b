package jp.evvetro.android.validation.result

import android.content.Context
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.PpBaseException
import jp.evvetro.android.error.exception.SdkInputException
import jp.evvetro.android.validation.factory.ValidatorFactory
import jp.evvetro.android.validation2.NullParamErrorFactory
import jp.evvetro.android.validation2.StringValidator

/**
 * Checks a device UUID string (as made by UUID.randomUUID) and reports a failure.
 */
class ValidationResult : ValidatorFactory() {
    override fun getValidator(): NullParamErrorFactory {
        val validator = StringValidator(SdkInputException::class.java.name)
        validator.pattern = "^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"
        return validator
    }

    override fun reportError(context: Context, exception: PpBaseException) {
        EventSender.reportError(context, exception)
    }
}
