/*
 * Scheduled task named "prepare.user.authentication.task" that runs once a day. Both interval
 * methods return 86,400,000 ms, which is 24 × 60 × 60 × 1000. execute only posts a
 * BatchDateRunnable to the main thread through HandlerThreads and returns 0 at once, so that
 * return value says nothing about how the batch pass went.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import java.io.Serializable;
import kotlin.jvm.internal.Intrinsics;

public final class PrepareUserAuthenticationTask
extends ScheduledTask
implements Serializable {
    private static final long serialVersionUID = 4477968016135648985L;
    public static final PrepareUserAuthenticationTask.Companion Companion = new PrepareUserAuthenticationTask.Companion((byte) 0);

    @Override
    public final long getIntervalMillis(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // The context is checked but not used; the interval always equals the default.
        return 86400000L;
    }

    @Override
    public final String getName() {
        return "prepare.user.authentication.task";
    }

    @Override
    public final int execute(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        BatchDateRunnable batchDateRunnable = new BatchDateRunnable(context);
        // The app context is handed to HandlerThreads before the runnable is posted.
        HandlerThreads.setAppContext(context);
        HandlerThreads.postMainThread(batchDateRunnable);
        return 0;
    }

    @Override
    public final long getDefaultIntervalMillis() {
        return 86400000L;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte by) {
            this();
        }
    }
}
