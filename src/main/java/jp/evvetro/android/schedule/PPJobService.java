/*
 * Runs the SDK's scheduled background jobs under Android's JobScheduler. onStartJob checks the SDK
 * start permission flag, then posts a task to the main thread through HandlerThreads that
 * dispatches on the job id. The two batch ids run doBatchTask, with a flag in the job extras
 * choosing the network or local branch, and the two log adjustment ids send the log type from the
 * extras through LogSendNetworkManager. Each posted run ends with jobFinished without
 * rescheduling. The local batch branch also reconciles the geoarea, beacon and wifi features with
 * the current permission and connectivity state through checkPermissions.
 */
package jp.evvetro.android.schedule;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.PersistableBundle;

import java.util.ArrayList;
import java.util.Date;

import jp.evvetro.android.beacon.scan.BeaconScanCallback;
import jp.evvetro.android.beacon.scan.BeaconScanner;
import jp.evvetro.android.control.SdkController;
import jp.evvetro.android.request.TokenRequest;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.beacon.LogSendNetworkManager;
import jp.evvetro.android.manager.PPS3Manager;
import jp.evvetro.android.tasks.AppConfigManager;
import jp.evvetro.android.tasks.BatchTaskManager;
import jp.evvetro.android.tasks.HandlerThreads;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.NetworkUtils;
import jp.evvetro.android.util.SystemInfo;
import jp.evvetro.android.notification.store.BatchPrefs;
import jp.evvetro.android.notification.store.LogDataStore;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.notification.store.SendLogJobStore;

@TargetApi(value = 21)
public final class PPJobService extends JobService {

    public static final Companion Companion = new Companion((byte) 0);

    /**
     * This flag is read from the job extras with getInt, which gives 0 when the key is absent.
     * Since JOB_NETWORK_FLAG_TRUE is 0, a batch job scheduled without this key takes the network
     * branch.
     */
    public static final String BUNDLE_JOB_TASK_NETWORK_FLAG = "BUNDLE_JOB_TASK_NETWORK_FLAG";
    public static final int JOB_NETWORK_FLAG_FALSE = 1;
    public static final int JOB_NETWORK_FLAG_TRUE = 0;
    /**
     * Both log adjustment ids lead to doSendAdjustLog and then to SendLogJobStore.removeJob for
     * that id.
     */
    public static final int PP_JOB_ID_LOG_ADJUSTMENT_CLICK = 3589;
    public static final int PP_JOB_ID_LOG_ADJUSTMENT_IMP = 3588;
    /**
     * Both batch ids reach doBatchTask; the network flag in the extras, not the id, picks the
     * branch.
     */
    public static final int PP_JOB_ID_NETWORK_BATCH = 3585;
    public static final int PP_JOB_ID_NOT_NETWORK_BATCH = 3586;

    public static final class Companion {

        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }

    /**
     * The start flags record which features are currently running. Each feature is touched only
     * when its computed enablement disagrees with its flag, and nothing is called when they agree.
     * Indexes 0, 1 and 2 of the connectivity array are read as the geoarea, beacon and wifi
     * states.
     */
    private final void checkPermissions(Context context) {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        if (PermissionFlags.isRemoteStopPpsdkFlag(applicationContext)) {
            return;
        }
        boolean[] connectivityStates = SystemInfo.getConnectivityStates(context);
        boolean geoareaAllowed = connectivityStates[0];
        boolean beaconAllowed = connectivityStates[1];
        boolean wifiAllowed = connectivityStates[2];
        boolean isGeoareaStartFlag = PermissionFlags.isGeoareaStartFlag(context);
        boolean isBeaconStartFlag = PermissionFlags.isBeaconStartFlag(context);
        boolean isWifiStartFlag = PermissionFlags.isWifiStartFlag(context);
        // Enabled needs the start permission flag, no remote stop, the AppConfigManager detect
        // limit not reached and the connectivity state.
        boolean geoareaEnabled = PermissionFlags.isStartPermissionsGeoareaFlag(context) && !PermissionFlags.isRemoteStopGeoareaFlag(context) && !AppConfigManager.Companion.obtain(context).isGeoAreaDetectLimitReached() && geoareaAllowed;
        // For example, if the geoarea detect limit has been reached while the geoarea start flag
        // is set, geoareaEnabled is false and startBeaconScan is called.
        if (geoareaEnabled && !isGeoareaStartFlag) {
            SdkController.getInstance();
            SdkController.startBeacons(context);
        } else if (!geoareaEnabled && isGeoareaStartFlag) {
            SdkController.getInstance();
            SdkController.startBeaconScan(context);
        }
        boolean beaconEnabled = PermissionFlags.isStartPermissionsBeaconFlag(context) && !PermissionFlags.isRemoteStopBeaconFlag(context) && !AppConfigManager.Companion.obtain(context).isBeaconDetectLimitReached() && beaconAllowed;
        if (beaconEnabled && !isBeaconStartFlag) {
            SdkController.getInstance();
            SdkController.refreshTasks(context);
        } else if (!beaconEnabled && isBeaconStartFlag) {
            SdkController.getInstance();
            SdkController.refreshSchedule(context);
        }
        // Wifi has no detect limit, unlike geoarea and beacon.
        boolean wifiEnabled = PermissionFlags.isStartPermissionsWifiFlag(context) && !PermissionFlags.isRemoteStopWifiFlag(context) && wifiAllowed;
        if (wifiEnabled && !isWifiStartFlag) {
            SdkController.getInstance();
            SdkController.startWifiService(context);
            return;
        }
        // Reaching here with wifi enabled means its start flag is already set. Only a disabled
        // feature whose flag is still set goes on to startServiceTask.
        if (wifiEnabled || !isWifiStartFlag) {
            return;
        }
        SdkController.getInstance();
        SdkController.startServiceTask(context);
    }

    /**
     * Synchronized with doSendAdjustLog on this service, so two posted jobs never run these bodies
     * at once. The chosen task names are collected and handed to BatchTaskManager only at the end,
     * after the run time is recorded.
     */
    private final synchronized void doBatchTask(boolean networkTask) {
        ArrayList<String> taskList = new ArrayList<>();
        if (networkTask) {
            taskList.add("prepare.user.authentication.task");
            taskList.add("prepare.send.feedback.task");
            // The network branch fetches a token and calls the PPS3Manager runSync before its two
            // queued tasks are started.
            startGetTokenRequest();
            Context applicationContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
            PPS3Manager.Companion.getInstance(applicationContext).runSync();
        } else {
            Context applicationContext2 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
            checkPermissions(applicationContext2);
            taskList.add("prepare.three.hour.batch.task");
            Context applicationContext3 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext3, "applicationContext");
            // Daily user info is skipped under the remote stop flag, yet the rest of this branch
            // still runs.
            if (!PermissionFlags.isRemoteStopPpsdkFlag(applicationContext3)) {
                EventSender eventSender = EventSender.INSTANCE;
                Context applicationContext4 = getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext4, "applicationContext");
                eventSender.sendDailyUserInfo(applicationContext4);
            }
            AppConfigManager.Companion companion2 = AppConfigManager.Companion;
            Context applicationContext5 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext5, "applicationContext");
            // The daily reset runs before isBeaconDetectLimitReached is read, so the check sees
            // reset state.
            companion2.obtain(applicationContext5).resetDailyIfDue();
            Context applicationContext6 = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext6, "applicationContext");
            // When the beacon limit is reached and beacons are running, refreshSchedule is called.
            // When beacons are not running nothing happens, and when the limit is not reached a
            // scan restart is posted instead.
            if (companion2.obtain(applicationContext6).isBeaconDetectLimitReached()) {
                Context applicationContext7 = getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext7, "applicationContext");
                if (PermissionFlags.isBeaconStartFlag(applicationContext7)) {
                    SdkController.getInstance();
                    Context applicationContext8 = getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext8, "applicationContext");
                    SdkController.refreshSchedule(applicationContext8);
                }
            } else {
                // Posted to the main thread, this task rechecks the beacon start flag when it runs
                // and restarts scanning only when getOsVersionNumber is at least 500, swallowing
                // any exception.
                Runnable scanRestartTask = new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Context applicationContext = PPJobService.this.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                            if (PermissionFlags.isBeaconStartFlag(applicationContext)) {
                                new BeaconScanner();
                                Context applicationContext2 = PPJobService.this.getApplicationContext();
                                Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
                                if (SystemInfo.getOsVersionNumber() >= 500) {
                                    BeaconScanCallback.Companion.getInstance().restartScan(applicationContext2);
                                }
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }
                };
                // setAppContext comes before postMainThread, the same order used in onStartJob.
                HandlerThreads.setAppContext(getApplicationContext());
                HandlerThreads.postMainThread(scanRestartTask);
            }
        }
        Context applicationContext9 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext9, "applicationContext");
        // The run time is stored per networkTask kind before the tasks start.
        BatchPrefs.setDoTime(applicationContext9, new Date().getTime(), networkTask);
        Context applicationContext10 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext10, "applicationContext");
        BatchTaskManager.Companion.obtain(applicationContext10).runTasks(taskList);
    }

    /**
     * Sends nothing when the remote stop flag is set, though the caller still removes the job
     * record afterwards.
     */
    private final synchronized void doSendAdjustLog(String logType) {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        if (PermissionFlags.isRemoteStopPpsdkFlag(applicationContext)) {
            return;
        }
        Context applicationContext2 = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
        LogSendNetworkManager.sendRequest(LogSendNetworkManager.Companion.getInstance(applicationContext2), logType);
    }

    private final void startGetTokenRequest() {
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        new TokenRequest(applicationContext).fetchToken();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intrinsics.checkNotNullExpressionValue(getApplicationContext(), "applicationContext");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        Context applicationContext = getApplicationContext();
        Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
        if (!PermissionFlags.isStartPermissionsPpsdkFlag(applicationContext)) {
            return false;
        }
        Runnable runnable = new Runnable() {
            @Override
            public final void run() {
                try {
                    int jobId = params.getJobId();
                    Context applicationContext = PPJobService.this.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                    NetworkUtils.isNetworkConnected(applicationContext);
                    Context applicationContext2 = PPJobService.this.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(applicationContext2, "applicationContext");
                    if (AppMeta.isSdkDevelop(applicationContext2)) {
                        Context applicationContext3 = PPJobService.this.getApplicationContext();
                        Intrinsics.checkNotNullExpressionValue(applicationContext3, "applicationContext");
                        LogDataStore.INSTANCE.appendJobHistory(applicationContext3, jobId);
                    }
                    boolean networkTask = false;
                    if (PPJobService.PP_JOB_ID_NETWORK_BATCH == jobId || PPJobService.PP_JOB_ID_NOT_NETWORK_BATCH == jobId) {
                        PersistableBundle extras = params.getExtras();
                        Intrinsics.checkNotNullExpressionValue(extras, "params.extras");
                        if (extras.getInt(PPJobService.BUNDLE_JOB_TASK_NETWORK_FLAG) == PPJobService.JOB_NETWORK_FLAG_TRUE) {
                            networkTask = true;
                        }
                        PPJobService.this.doBatchTask(networkTask);
                    } else if (PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_IMP == jobId || PPJobService.PP_JOB_ID_LOG_ADJUSTMENT_CLICK == jobId) {
                        PersistableBundle logExtras = params.getExtras();
                        Intrinsics.checkNotNullExpressionValue(logExtras, "params.extras");
                        String logType = logExtras.getString("intent_key_send_log_type");
                        // A missing log type throws a NullPointerException that the catch below
                        // swallows, so removeJob is skipped but jobFinished still runs.
                        if (logType != null) {
                            PPJobService.this.doSendAdjustLog(logType);
                            Context applicationContext4 = PPJobService.this.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applicationContext4, "applicationContext");
                            SendLogJobStore.INSTANCE.removeJob(applicationContext4, jobId);
                            // The return still passes through the finally block, so jobFinished is
                            // called exactly once on every path, including unknown job ids that
                            // match neither branch.
                            return;
                        }
                        Intrinsics.throwNpe();
                        throw null;
                    }
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    // false asks the scheduler not to reschedule, even after an exception.
                    PPJobService.this.jobFinished(params, false);
                }
            }
        };
        HandlerThreads.setAppContext(getApplicationContext());
        HandlerThreads.postMainThread(runnable);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        // false means a job stopped by the system is not rescheduled. The posted runnable is not
        // cancelled and still calls jobFinished.
        return false;
    }
}
