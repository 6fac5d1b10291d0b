package jp.evvetro.android.validation.result

import android.content.Context
import jp.evvetro.android.beacon.EventSender
import jp.evvetro.android.error.exception.PpBaseException
import jp.evvetro.android.error.exception.SdkInputException
import jp.evvetro.android.logger.validation.factory.ValidatorFactory
import jp.evvetro.android.logger.validation2.StringValidator
import jp.evvetro.android.logger.validation2.ValidationRule

/**
 * Checks a device UUID string (as made by UUID.randomUUID) and reports a failure.
 */
class ValidationResult : ValidatorFactory() {
    override fun createChecker(): ValidationRule {
        val validator = StringValidator(SdkInputException::class.java.name)
        validator.enabled = true
        validator.setPattern("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
        return validator
    }

    override fun handleError(context: Context, loggerException: PpBaseException) {
        EventSender.reportError(context, loggerException)
    }
}
