/*
 * Validates a value as a string and returns any failure as a PpBaseException instead of throwing
 * it, or returns null when the value passes. Checks run in order: null, type, emptiness, exact
 * length, then a full-string regex match, and the first failure is returned.
 */
package jp.evvetro.android.logger.validation2

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.error.exception.PpBaseException

class StringValidator(errorName: String) : ValidationRule(errorName) {
    private var allowEmpty: Boolean = false
    private var checkLength: Boolean = false
    private var expectedLength: Int = 0
    private var pattern: String? = null

    @Throws(PpBaseException::class)
    private fun castToString(value: Any): String {
        try {
            return value as String
        } catch (e: ClassCastException) {
            throw ExceptionWrapper.wrap(e, errorName)
        }

    }

    override fun validate(value: Any?): PpBaseException? {
        return try {
            // A null value is rejected only when enabled is false; otherwise null skips every
            // check and passes.
            if (!this.enabled && value == null) {
                throw this.buildNullError()
            }

            value?.let {
                val str = this.castToString(it)

                if (!this.allowEmpty && str.isEmpty()) {
                    val exception = IndexOutOfBoundsException("${str.javaClass.name} is Empty.")
                    throw ExceptionWrapper.wrap(exception, errorName)
                }

                val sb = StringBuilder()
                // With checkLength on, the length must equal expectedLength exactly; for example,
                // an expected length of 4 rejects both "abc" and "abcde".
                if (this.checkLength && str.length != this.expectedLength) {
                    sb.append("${str.javaClass.name} (Length:")
                            .append(str.length)
                            .append(") is not the length of the assumed.")

                    val exception = IndexOutOfBoundsException(sb.toString())
                    throw ExceptionWrapper.wrap(exception, errorName)
                }

                this.pattern?.let { pattern ->
                    val p = Pattern.compile(pattern)
                    val matcher = p.matcher(str)
                    if (!matcher.matches()) {
                        val typeName = str.javaClass.name
                        val exception = PatternSyntaxException("$str (Class:$typeName) pattern mismatch.", pattern, 0)
                        throw ExceptionWrapper.wrap(exception, errorName)
                    }
                }
            }

            null
        } catch (e: PpBaseException) {
            e
        } catch (t: Throwable) {
            ExceptionWrapper.wrap(t, errorName)
        }
    }

    @Suppress("unused")
    fun setPattern(regularPattern: String) {
        this.pattern = regularPattern
    }

}
