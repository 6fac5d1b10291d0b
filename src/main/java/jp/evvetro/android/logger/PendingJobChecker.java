/*
 * Runs off the main thread to keep the logger's scheduled jobs alive. When the intent carries
 * "job_check_alarm" as true, it walks JobScheduler's pending jobs and, for the two logger task job
 * ids, compares the start time jobDoTask last stored in DebugLogPrefs with an eight hour limit,
 * cancelling and re-registering the job through TaskUtil once that limit has passed. Any other
 * intent instead re-registers all task jobs through scheduleAllTaskJob. Both paths end by
 * registering the next check alarm with PPLoggerReceiverControl, so each check schedules the one
 * after it.
 */
package jp.evvetro.android.logger;

import kotlin.jvm.internal.Intrinsics;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import org.jetbrains.annotations.NotNull;

import java.util.Date;
import java.util.List;

import jp.evvetro.android.logger.storage.DebugLogPrefs;
import jp.evvetro.android.logger.task.TaskUtil;

final class PendingJobChecker implements Runnable {
    @NotNull
    public final Intent intent;
    @NotNull
    public final Context context;

    public PendingJobChecker(@NotNull Intent intent, @NotNull Context context) {
        this.intent = intent;
        this.context = context;
    }

    @Override
    public final void run() {
        String message;
        try {
            if (intent.getBooleanExtra("job_check_alarm", false)) {
                // Job指定時Intent
                Context context = this.context;

                Intrinsics.checkNotNullParameter(context, "context");
                // Looked up by the "jobscheduler" service name; a result of any other type is
                // treated as absent.
                Object systemService = context.getSystemService("jobscheduler");
                if (!(systemService instanceof JobScheduler)) {
                    systemService = null;
                }
                JobScheduler jobSchedulerIns = (JobScheduler) systemService;

                // Without a scheduler the inspection is skipped, but the next check alarm is still
                // registered below; an exception inside the inspection is caught there too, so the
                // chain of alarms goes on.
                if (jobSchedulerIns != null) {
                    try {
                        // スケジュールJob一覧を取得
                        List allPendingJobs = jobSchedulerIns.getAllPendingJobs();
                        Intrinsics.checkNotNullExpressionValue(allPendingJobs, "scheduler.allPendingJobs");

                        // 実行間隔チェック用の情報をSharePrefから取得
                        DebugLogPrefs logPrefs = new DebugLogPrefs(context);

                        StringBuilder log = new StringBuilder("[PPLoggerTaskUtil][checkLoggerJob] Pendingジョブ数: ");
                        int size = allPendingJobs.size();
                        String message2 = log.append(size).toString();

                        Intrinsics.checkNotNullParameter(message2, "message");

                        // Job一覧のjobIDが同じ場所をJob実行時間が超えていないか調べる
                        for (JobInfo jobInfo : (List<JobInfo>) allPendingJobs) {

                            String log2 = "[PPLoggerTaskUtil][checkLoggerJob] ".concat(String.valueOf(jobInfo));
                            Intrinsics.checkNotNullParameter(log2, "message");

                            Intrinsics.checkNotNullExpressionValue(jobInfo, "jobInfo");
                            String log3 = "[PPLoggerTaskUtil][checkLoggerJob] JobID: " + jobInfo.getId();
                            Intrinsics.checkNotNullParameter(log3, "message");

                            String log4 = "[PPLoggerTaskUtil][checkLoggerJob] isPeriodic: " + jobInfo.isPeriodic();
                            Intrinsics.checkNotNullParameter(log4, "message");

                            String log5 = "[PPLoggerTaskUtil][checkLoggerJob] isPersisted: " + jobInfo.isPersisted();
                            Intrinsics.checkNotNullParameter(log5, "message");

                            String log6 = "[PPLoggerTaskUtil][checkLoggerJob] MinLatencyMillis: " + jobInfo.getMinLatencyMillis();
                            Intrinsics.checkNotNullParameter(log6, "message");

                            String log7 = "[PPLoggerTaskUtil][checkLoggerJob] MaxExecutionDelayMillis: " + jobInfo.getMaxExecutionDelayMillis();
                            Intrinsics.checkNotNullParameter(log7, "message");

                            String log8 = "[PPLoggerTaskUtil][checkLoggerJob] IntervalMillis: " + jobInfo.getIntervalMillis();
                            Intrinsics.checkNotNullParameter(log8, "message");

                            if(Build.VERSION.SDK_INT >= 24) {
                                String log9 = "[PPLoggerTaskUtil][checkLoggerJob] FlexMillis: " + jobInfo.getFlexMillis();
                                Intrinsics.checkNotNullParameter(log9, "message");
                            }

                            PersistableBundle bundle = jobInfo.getExtras();
                            Intrinsics.checkNotNullExpressionValue(bundle, "jobInfo.extras");
                            String log10 = "[PPLoggerTaskUtil][checkLoggerJob] bundle:".concat(String.valueOf(bundle));
                            Intrinsics.checkNotNullParameter(log10, "message");
                            int id = jobInfo.getId();
                            // Jobs other than the two logger task ids are only logged; a logger
                            // job that is not pending at all never appears in this loop, so it is
                            // not re-registered here.
                            if (PPLoggerJobService.LOGGER_JOB_ID_TASK_NETWORK != id && PPLoggerJobService.LOGGER_JOB_ID_TASK_NOT_NETWORK != id) {
                                continue;
                            }

                            // The variant comes from the job's stored flag, not its id; a missing
                            // flag reads as 0, which is JOB_TASK_NETWORK_FLAG_TRUE, so such a job
                            // counts as the network variant.
                            boolean isNetwork = bundle.getInt(PPLoggerJobService.BUNDLE_JOB_TASK_NETWORK_FLAG) == PPLoggerJobService.JOB_TASK_NETWORK_FLAG_TRUE;

                            StringBuilder log11 = new StringBuilder("[PPLoggerTaskUtil][checkLoggerJob] Logger Task Job network: ");
                            String message3 = log11.append(isNetwork).toString();
                            Intrinsics.checkNotNullParameter(message3, "message");

                            // 前回の実行時間を取得(ミリ秒)
                            String actionName = "do_task_not_network_job";
                            if(isNetwork) {
                                actionName = "do_task_network_job";
                            }

                            // The action names match those written by
                            // PPLoggerJobService.jobDoTask, so this reads the start time of the
                            // latest run of the same variant.
                            long lastRun = logPrefs.getJobStartDate(actionName);
                            // 現在時間を取得(ミリ秒)
                            long now = new Date().getTime();

                            // 前回のJob実行から8時間経過していればJobを再登録
                            long limitMillis = 1000 * 60 * 60 * 8;
                            // limitMillis is 1000 * 60 * 60 * 8 = 28,800,000 ms, eight hours,
                            // which fits in an int before it is widened to long.
                            String message4 = "[PPLoggerTaskUtil][checkLoggerJob] 前回時間 + インターバル: " + (lastRun + limitMillis) + ", 現在時間: " + now;
                            Intrinsics.checkNotNullParameter(message4, "message");

                            // Example: a run stored at 1,000,000,000 gives a limit of
                            // 1,028,800,000; a current time of 1,030,000,000 is later, so the job
                            // is replaced, while 1,020,000,000 would keep it.
                            if ((lastRun + limitMillis) < now) {
                                message = "[PPLoggerTaskUtil][checkLoggerJob] 前回のJob実行から8時間経過のためJobを再登録 : " + id;
                                Intrinsics.checkNotNullParameter(message, "message");
                                String log12 = "[PPLoggerTaskUtil][cancelTaskJob] isNetwork : ".concat(String.valueOf(isNetwork));
                                Intrinsics.checkNotNullParameter(log12, "message");

                                // The id to cancel is derived from the flag rather than read from
                                // jobInfo; cancelling first and then scheduling replaces the old
                                // job with a fresh one of the same variant.
                                int jobId = isNetwork ? PPLoggerJobService.LOGGER_JOB_ID_TASK_NETWORK : PPLoggerJobService.LOGGER_JOB_ID_TASK_NOT_NETWORK;
                                // 既存のJobを取り消し
                                TaskUtil.cancelJob(context, jobId);
                                // Task系のNETWORKの有無でJobを再登録
                                TaskUtil.scheduleTaskJob(context, isNetwork);
                            }else{
                                // The job counts as healthy when it started within the last eight
                                // hours, so nothing is cancelled or scheduled.
                                String log13 = "[PPLoggerTaskUtil][checkLoggerJob] ネットワーク必須有無:"+isNetwork+" Jobは正常動作. " +
                                        "タスク実行/再登録は不要.";
                                Intrinsics.checkNotNullParameter(log13, "message");
                            }
                        }
                    } catch (@NotNull Exception e) {
                        // An error while listing or replacing jobs ends the loop early, but
                        // control still reaches the alarm registration after this block.
                        StringBuilder message5 = new StringBuilder("[PPLoggerTaskUtil][checkLoggerJob] error: ");
                        String localizedMessage = e.getLocalizedMessage();
                        String message6 = message5.append(localizedMessage).toString();
                        Intrinsics.checkNotNullParameter(message6, "message");
                    }
                }
                // 次回の Job 登録チェック起動時間登録
                PPLoggerReceiverControl.registerJobCheckAlarm(this.context);
            } else {
                // サービスの再初期化処理
                TaskUtil.INSTANCE.scheduleAllTaskJob(this.context);
                // 次回の Job 登録チェック起動時間登録
                PPLoggerReceiverControl.registerJobCheckAlarm(this.context);
            }
            return;
        } catch (Exception e2) {
            // A failure in either branch ends the run quietly; if it happens before
            // registerJobCheckAlarm, no next check is registered on that path.
            e2.getMessage();
            return;
        }
    }
}
