/*
 * Checks one parameter value and reports a problem as a returned PpBaseException instead of
 * throwing; a null result means the value passed. validate runs in a fixed order: null handling,
 * cast to String, emptiness, exact length, then an optional full regex match, and the first
 * failing check ends the run. Each failure is wrapped with errorName from the base class.
 */
package jp.evvetro.android.validation2

import java.util.regex.Pattern
import java.util.regex.PatternSyntaxException
import jp.evvetro.android.error.exception.ExceptionWrapper
import jp.evvetro.android.error.exception.PpBaseException

internal class StringValidator(errorName: String) : NullParamErrorFactory(errorName) {
    /**
     * With these defaults, an empty string is rejected and no length check runs.
     */
    private var allowEmpty = false
    private var checkLength = false
    private var expectedLength = 0
    /**
     * When set, the whole string must match, because matches() is used rather than find().
     */
    var pattern: String? = null

    private fun castToString(targetObject: Any?): String {
        return try {
            targetObject as String
        } catch (error: ClassCastException) {
            // A value that is not a String becomes a wrapped ClassCastException carrying
            // errorName.
            throw ExceptionWrapper.wrap(error, errorName)
        }
    }

    override fun validate(targetObject: Any?): PpBaseException? {
        return try {
            // A null value is an error only while failed is false; when failed is true, null
            // passes and validate returns null.
            if (!failed && targetObject == null) {
                throw createError()
            }
            if (targetObject == null) {
                return null
            }
            val paramString = castToString(targetObject)
            if (!allowEmpty && paramString.isEmpty()) {
                val error = IndexOutOfBoundsException(paramString.javaClass.name + " is Empty.")
                throw ExceptionWrapper.wrap(error, errorName)
            }
            var message = ""
            // With expectedLength 4, "abc" fails with "java.lang.String (Length:3) is not the
            // length of the assumed."
            if (checkLength && paramString.length != expectedLength) {
                message += paramString.javaClass.name + " (Length:" + paramString.length + ") is not" + " the length of" + " the assumed."
                val error = IndexOutOfBoundsException(message)
                throw ExceptionWrapper.wrap(error, errorName)
            }
            if (pattern != null) {
                if (paramString == null) {
                    throw createError()
                }
                // The pattern is compiled on every call; an invalid pattern throws here and is
                // wrapped by the Throwable branch below.
                if (!Pattern.compile(pattern).matcher(paramString).matches()) {
                    val type = paramString.javaClass.name
                    val error = PatternSyntaxException(
                        "$paramString (Class:$type) pattern mismatch.", pattern, 0
                    )
                    throw ExceptionWrapper.wrap(error, errorName)
                }
            }
            null
        } catch (e: PpBaseException) {
            e
        } catch (e: Throwable) {
            ExceptionWrapper.wrap(e, errorName)
        }
    }

}
