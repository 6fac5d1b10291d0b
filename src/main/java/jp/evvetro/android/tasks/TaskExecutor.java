package jp.evvetro.android.tasks;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.jvm.internal.Intrinsics;

/**
 * At most three tasks run at once; the rest wait in the pool's queue.
 */
public final class TaskExecutor {

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public final void runAll(Context context, List<? extends ScheduledTask> jobList) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(jobList, "jobList");
        if (executor == null) {
            return;
        }
        for (ScheduledTask next : jobList) {
            // Each task is wrapped so that an exception in one is reported without stopping the
            // others.
            jp.evvetro.android.tasks.TaskRunnable innerTask = new TaskRunnable(next, context);
            executor.execute(innerTask);
        }
    }
}
