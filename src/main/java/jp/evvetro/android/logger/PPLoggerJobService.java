/*
 * Runs the logger's task jobs when JobScheduler starts them. onStartJob checks two PermissionFlags
 * gates, then moves the work to a new thread that reads the job kind and, for the task kind, calls
 * jobDoTask. jobDoTask picks the network or non-network variant, stores the start time in
 * DebugLogPrefs under a per-variant action name, runs the tasks and schedules the next job through
 * TaskUtil. PendingJobChecker later compares that stored start time with an eight hour limit to
 * decide whether a job chain has stalled.
 */
package jp.evvetro.android.logger;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import org.jetbrains.annotations.NotNull;

import java.util.Date;

import jp.evvetro.android.logger.storage.DebugLogPrefs;
import jp.evvetro.android.logger.task.TaskUtil;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.notification.store.LogDataStore;
import jp.evvetro.android.notification.store.PermissionFlags;

/**
 * Logger - ログタスク処理を行う JobService.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class PPLoggerJobService extends JobService {
    public static final Companion Companion = new Companion((byte) 0);
    /**
     * bundle key - JobService 種別
     */
    @NotNull
    public static final String BUNDLE_JOB_KIND = "BUNDLE_JOB_KIND";
    /**
     * bundle key - Network 有
     */
    @NotNull
    public static final String BUNDLE_JOB_TASK_NETWORK_FLAG = "BUNDLE_JOB_TASK_NETWORK_FLAG";
    /**
     * LoggerTask JobID - Network 有
     */
    public static final int LOGGER_JOB_ID_TASK_NETWORK = 2432;
    /**
     * LoggerTask JobID - Network 無
     */
    public static final int LOGGER_JOB_ID_TASK_NOT_NETWORK = 2433;
    /**
     * Job種別 - Task
     */
    public static final int JOB_KIND_LOG_TASK = 1;
    /**
     * NETWORK FLAG true - 0:true
     */
    public static final int JOB_TASK_NETWORK_FLAG_TRUE = 0;
    /**
     * NETWORK FLAG false - 1:false
     */

    public static final int JOB_TASK_NETWORK_FLAG_FALSE = 1;

    /**
     * JobService 種別毎の処理 - Task
     *
     * @param params PersistableBundle
     */
    private final void jobDoTask(PersistableBundle params) {
        // Defaults to the network variant when the extras carry no network flag, so a job
        // scheduled without the flag behaves like the network job.
        boolean isNetwork = true;
        if (params.containsKey(BUNDLE_JOB_TASK_NETWORK_FLAG)) {
            // Only JOB_TASK_NETWORK_FLAG_TRUE (0) means network; any other stored int, including
            // JOB_TASK_NETWORK_FLAG_FALSE, selects the non-network variant.
            isNetwork = params.getInt(PPLoggerJobService.BUNDLE_JOB_TASK_NETWORK_FLAG) == PPLoggerJobService.JOB_TASK_NETWORK_FLAG_TRUE;
        }

        // These action names must match the ones PendingJobChecker builds, because both sides
        // write and read the start time under the same key.
        String actionName = "do_task_not_network_job";
        if(isNetwork) {
            actionName = "do_task_network_job";
        }
        // 実行間隔チェック用の情報をSharePrefに保存
        DebugLogPrefs logPrefs = new DebugLogPrefs(getApplicationContext());
        long now = new Date().getTime();
        // The time is saved before the tasks run, so a run that later throws still counts as
        // started for the eight hour check.
        logPrefs.setJobStartDate(actionName, now);

        // The tasks of this job's kind run now.
        TaskUtil.INSTANCE.doScheduleTaskJob(getApplicationContext(), isNetwork);
        // Reached only when doScheduleTaskJob returns normally; an exception skips this line and
        // falls to the catch in onStartJob.
        TaskUtil.INSTANCE.scheduleTaskJob(getApplicationContext(), isNetwork);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Context context = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(@NotNull final JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        String message = "[PPLoggerJobService] onStartJob start. jobId:"+params.getJobId();
        Intrinsics.checkNotNullParameter(message, "message");

        // Returns false with no thread started when the remote stop flag is set or the service
        // start flag is off, which tells JobScheduler the job is already finished.
        if (PermissionFlags.isRemoteStopPpsdkFlag(getApplicationContext()) || !PermissionFlags.isServiceStartFlag(getApplicationContext())) {
            return false;
        }

        // Returning true below tells JobScheduler the work goes on off the main thread, so this
        // thread is responsible for ending the job through jobFinished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean retry = false;
                try {
                    PersistableBundle extras = params.getExtras();
                    Intrinsics.checkNotNullExpressionValue(extras, "params.extras");
                    // getInt yields 0 when the key is missing, which is not JOB_KIND_LOG_TASK (1),
                    // so such a job runs no task but still finishes without a retry.
                    int jobKind = extras.getInt(PPLoggerJobService.BUNDLE_JOB_KIND);
                    Intrinsics.checkNotNullParameter("[PPLoggerJobService] jobKind: ".concat(String.valueOf(jobKind)), "message");

                    // 開発用
                    if (AppMeta.isSdkDevelop(getApplicationContext())){
                        // In development builds, as judged by AppMeta.isSdkDevelop, each started
                        // job id is appended to a history in LogDataStore.
                        LogDataStore.INSTANCE.appendJobHistory(getApplicationContext(), params.getJobId());
                    }

                    if (PPLoggerJobService.JOB_KIND_LOG_TASK == jobKind) {
                        jobDoTask(extras);
                    }

                    Intrinsics.checkNotNullParameter("[PPLoggerJobService] onStartJob end. jobId:"+params.getJobId(), "message");
                } catch (Exception e) {
                    e.getMessage();
                    retry = true;
                } finally {
                    // finally ensures jobFinished runs even after an exception. On success no
                    // retry is asked and the next run comes from scheduleTaskJob; after an
                    // exception the job is retried so the chain continues.
                    jobFinished(params, retry);
                }
            }
        }).start();

        return true;
    }
    /**
     * 処理停止
     *
     * @param params JobParameters
     * @return true:JobService再スケジューリング, false:再スケジューリングしない
     */
    @Override
    public boolean onStopJob(@NotNull JobParameters params) {
        // The extras are read only to build messages; the result is always true, so the system
        // reschedules a stopped job whatever its kind.
        Intrinsics.checkNotNullParameter(params, "params");

        // パラメータ取得
        PersistableBundle extras = params.getExtras();
        Intrinsics.checkNotNullExpressionValue(extras, "params.extras");
        int jobKind = extras.getInt(PPLoggerJobService.BUNDLE_JOB_KIND);

        if (extras.containsKey(PPLoggerJobService.BUNDLE_JOB_TASK_NETWORK_FLAG)) {
            String message = "[PPLoggerJobService] onStopJob. isNetwork: " + (extras.getInt(PPLoggerJobService.BUNDLE_JOB_TASK_NETWORK_FLAG) == PPLoggerJobService.JOB_TASK_NETWORK_FLAG_TRUE);
            Intrinsics.checkNotNullParameter(message, "message");
        }

        String message2 = "[PPLoggerJobService] onStopJob. jobKind: ".concat(String.valueOf(jobKind));
        Intrinsics.checkNotNullParameter(message2, "message");

        return true;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
