package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.error.exception.ExceptionWrapper;

/**
 * Runs one task on a pool thread. An Exception is reported through EventSender instead of
 * escaping; an Error is not caught here.
 */
final class TaskRunnable implements Runnable {

    private final ScheduledTask task;

    private final Context context;

    public TaskRunnable(ScheduledTask scheduledTask, Context context) {
        this.task = scheduledTask;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            this.task.getName();
            this.task.execute(this.context);
        } catch (Exception e) {
            EventSender.reportError(this.context, ExceptionWrapper.wrap(e));
        } finally {
            this.task.getName();
        }
    }
}
