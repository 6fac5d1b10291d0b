/*
 * Runs the success callback of the registered manager listener; ManagerListenerDispatcher posts
 * its single shared instance. It keeps no state, reads the listener when run, skips the call if
 * none is set, and catches any exception.
 */
package jp.evvetro.android.errorcause;

import jp.evvetro.android.PPSDKManagerListener;
import kotlin.jvm.internal.Intrinsics;

final class ServiceStartSuccessRunnable implements Runnable {
    public static final ServiceStartSuccessRunnable INSTANCE = new ServiceStartSuccessRunnable();

    public ServiceStartSuccessRunnable() {
    }

    @Override
    public final void run() {
        try {
            if (ManagerListenerDispatcher.getListener() == null) {
                return;
            }
            PPSDKManagerListener current = ManagerListenerDispatcher.getListener();
            if (current == null) {
                Intrinsics.throwNpe();
                throw null;
            }
            current.onSuccessServiceStart();
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
