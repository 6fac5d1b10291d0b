/*
 * Delivers service-start success or failure to one manager listener held in a static field.
 * Constructing an instance with a listener registers it and replaces any earlier one. The static
 * notify methods post tasks through MainThreadPoster, and each task reads the field when it runs,
 * not when it was posted. If no listener is registered by then, the notification is dropped.
 */
package jp.evvetro.android.errorcause;

import jp.evvetro.android.PPSDKManagerListener;
import jp.evvetro.android.tasks.MainThreadPoster;
import kotlin.jvm.internal.Intrinsics;

public final class ManagerListenerDispatcher {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * Shared by all instances; the no-argument constructor leaves it unchanged.
     */
    private static PPSDKManagerListener listener;

    public ManagerListenerDispatcher() {
    }

    // Registers the listener shared by the static dispatch methods.
    public ManagerListenerDispatcher(PPSDKManagerListener ppSDKManagerListener) {
        Intrinsics.checkNotNullParameter(ppSDKManagerListener, "ppSDKManagerListener");
        listener = ppSDKManagerListener;
    }

    public static void notifyServiceStartSuccess() {
        MainThreadPoster.runOnMainThread(ServiceStartSuccessRunnable.INSTANCE);
    }

    public static void notifyServiceStartFailure(final int errorCode) {
        MainThreadPoster.runOnMainThread(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (ManagerListenerDispatcher.getListener() == null) {
                        return;
                    }
                    // Reads the field a second time; if it was cleared between the two reads,
                    // throwNpe throws and the catch below absorbs it, so the callback is skipped.
                    PPSDKManagerListener current = ManagerListenerDispatcher.getListener();
                    if (current == null) {
                        Intrinsics.throwNpe();
                        throw null;
                    }
                    current.onFailureServiceStart(errorCode);
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        });
    }

    public static final PPSDKManagerListener getListener() {
        return listener;
    }

    /**
     * Has no members; the byte-argument constructor only forwards to the private one.
     */
    public static final class Companion {
        private Companion() {
        }

        public Companion(byte unused) {
            this();
        }
    }
}
