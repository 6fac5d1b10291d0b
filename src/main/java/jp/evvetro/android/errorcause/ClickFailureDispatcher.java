/*
 * Reports a click failure code to a caller-supplied listener by posting a task through
 * MainThreadPoster.
 */
package jp.evvetro.android.errorcause;

import jp.evvetro.android.PPSDKClickUserAppNotificationListener;
import jp.evvetro.android.tasks.MainThreadPoster;

public final class ClickFailureDispatcher {
    public static final ClickFailureDispatcher INSTANCE = new ClickFailureDispatcher();

    private ClickFailureDispatcher() {
    }

    /**
     * The listener is captured at call time and checked when the task runs. A null listener makes
     * the call a no-op, and any exception from onFailure is caught inside the task, so it does not
     * propagate out of it.
     */
    public static void notifyFailure(final int errorCode, final PPSDKClickUserAppNotificationListener listener) {
        MainThreadPoster.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (listener == null) {
                        return;
                    }
                    listener.onFailure(errorCode);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }
}
