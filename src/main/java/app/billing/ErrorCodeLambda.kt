/*
 * Reports code and its name to the manager's activityCallback, which is read when invoked; with no
 * callback nothing happens, and a code errorCodeToString lacks makes it throw.
 */
package app.billing

import com.dalvirio.surya.android.simplecamera.gui.IABActivity

class ErrorCodeLambda(private val manager: IabManager, private val code: Int) : () -> Any {
    override fun invoke(): Any {
        manager.activityCallback?.let {
            val errMsg = IabManager.errorCodeToString(manager, code)
            (it as IABActivity.Callback).onError(code, errMsg)
        }
        return Unit
    }
}
