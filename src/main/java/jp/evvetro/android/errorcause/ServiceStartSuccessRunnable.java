package jp.evvetro.android.errorcause;

import jp.evvetro.android.PPSDKManagerListener;
import v.d_2;

/**
 * Holds no state, so the single INSTANCE can be posted any number of times. It does nothing when
 * no listener is set and drops any Exception the listener throws.
 */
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
                d_2.m();
                throw null;
            }
            current.onSuccessServiceStart();
        } catch (Exception e) {
            e.getMessage();
        }
    }
}
