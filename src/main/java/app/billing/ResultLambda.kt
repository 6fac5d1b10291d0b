/*
 * Passes the flag to callback when invoked; the BooleanRef is read at that moment, so changes made
 * after construction are seen.
 */
package app.billing

import kotlin.jvm.internal.Ref

class ResultLambda(private val callback: IabManager.QueryCallback, private val enabled: Ref.BooleanRef) :
    () -> Any {
    override fun invoke(): Any {
        callback.onComplete(enabled.element)
        return Unit
    }
}
