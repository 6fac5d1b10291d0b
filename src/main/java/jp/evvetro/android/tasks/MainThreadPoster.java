package jp.evvetro.android.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.Objects;

public final class MainThreadPoster {
    /**
     * A null runnable is ignored. Others are queued on the main looper and never run inline, even
     * when called from the main thread.
     */
    public static void runOnMainThread(Runnable innerRunnable) {
        if (innerRunnable == null) {
            return;
        }
        Objects.toString(Looper.getMainLooper());
        new Handler(Looper.getMainLooper()).post(innerRunnable);
    }
}
