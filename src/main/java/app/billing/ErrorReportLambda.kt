/*
 * Works like ErrorCodeLambda but with a fixed listener and no null check; the listener must be an
 * IABActivity.Callback, and code must be one errorCodeToString knows.
 */
package app.billing

import com.dalvirio.surya.android.simplecamera.gui.IABActivity

class ErrorReportLambda(private val listener: IabManager.ActivityCallback, private val code: Int, private val manager: IabManager) : () -> Any {
    override fun invoke(): Any {
        val errMsg = IabManager.errorCodeToString(manager, code)
        (listener as IABActivity.Callback).onError(code, errMsg)
        return Unit
    }
}
