/*
 * Runs background logging tasks identified by string keys and records when each one last
 * succeeded. Each key is mapped to a BaseTask class, which is instantiated fresh for every run.
 * The task is given its previous run time, the current time and a configured interval, and decides
 * for itself whether to do work. Successful runs store the current time under the "do_task_time"
 * config section, which every later run reads back. Two periodic JobScheduler jobs, one needing a
 * network and one not, call back into this class, and updateDate returns the earliest next run
 * time across tasks.
 */
package jp.evvetro.android.logger.task;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.constants.VisitLogTypes;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.logger.PPLoggerCfgManager;
import jp.evvetro.android.logger.database.ConfigStore;

/**
 * Final with a private constructor, so INSTANCE is the only instance, and every synchronized
 * instance method below locks on that one object.
 */
public final class TaskUtil {

    public static final TaskUtil INSTANCE = new TaskUtil();
    /**
     * Declared after INSTANCE, so static initialization has already set INSTANCE by the time this
     * map is built.
     */
    private static final TaskClassMap taskClassMap = new TaskClassMap(INSTANCE);

    /**
     * Job用のSchedulerに仕事を登録
     * @param context [Context]
     * @param jobId [Int] 設定するJobId
     * @param networkFlag [Boolean] ネットワークが必須か
     * @param bundle [PersistableBundle] JobService(スケジュールしたタスク)側に渡すデータ
     * @return [Int] スケジューラー登録結果
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static int scheduleJob(Context context, int jobId, boolean networkFlag, PersistableBundle bundle) {
        // Returns 0 both when no scheduler is available and when building or scheduling throws,
        // which matches JobScheduler's own failure code; callers in this class ignore the result.
        try {
            //Schedulerの生成
            Object service = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // The instanceof test also yields null when the service lookup returns null.
            JobScheduler scheduler = service instanceof JobScheduler ? (JobScheduler) service : null;
            if(scheduler == null)return 0;

            int result;
            ComponentName jobService = new ComponentName(context,
                    "jp.evvetro.android.logger.PPLoggerJobService");
            // Scheduling with a jobId that already has a job replaces that job, so repeated calls
            // keep a single job per id.
            JobInfo.Builder builder = new JobInfo.Builder(jobId, jobService);
            // 再起動後もJobを保持する
            builder.setPersisted(true);
            // 実行に失敗時間後に再実行をするためのバックオフ処理
            builder.setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_LINEAR);
            // The flex overload exists only from API 24. A 900000 ms (15 min) period with 300000
            // ms (5 min) flex lets each run fall in the last 5 minutes of each 15-minute window.
            if(Build.VERSION_CODES.N <= Build.VERSION.SDK_INT) {
                // 15分周期、フレックスタイムは5分指定
                builder.setPeriodic(900000, 300000);
            } else {
                builder.setPeriodic(900000);
            }
            if(networkFlag) {
                //ネットワークが必要
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            } else {
                //ネットワークが必要ない
                builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            }
            // These extras reach the job service through its job parameters, which is how it can
            // tell the two jobs apart.
            builder.setExtras(bundle);
            result = scheduler.schedule(builder.build());

            return result;
        } catch (Exception e) {
            e.getMessage();
        }

        return 0;
    }

    private TaskUtil() {
    }

    /**
     * タスクキーとタスククラスの対応表
     */
    public static final class TaskClassMap extends HashMap<String,Class<? extends BaseTask>>{

        private final long serialVersionUID = 3997965925582785314L;
        public final TaskUtil taskUtil;
        /**
         * Only keys put here can be instantiated by createTask; any other key, including an
         * enabled visit log type not listed, makes createTask return null.
         */
        public TaskClassMap(TaskUtil taskUtil){
            super();
            this.taskUtil = taskUtil;
            put("vl_user", FetchUserDataTask.class);
            put("vl_area", LocationFetchTask.class);
            put("delete_cache_log", DeleteLogCacheTask.class);
            put("send_log_task", SendLogTask.class);
        }
    }

    /**
     * 対象キーに対応する仕事クラスを取得する
     *
     * @param context Context
     * @param key 対象のキー
     * @return Class BaseTaskを継承した仕事クラス or null エラーなど
     */
    private static BaseTask createTask(Context context, String key) {
        // Stays null when instantiation fails, so callers get null both for an unknown key and for
        // a failed construction.
        BaseTask task = null;
        //キーが登録されていない場合null
        if (!(taskClassMap.containsKey(key))) {
            // Unknown keys return without reporting an error, unlike instantiation failures below.
            return null;
        }
        //対応するクラスを取得
        Class<? extends BaseTask> taskClass = taskClassMap.get(key);
        try {
            // newInstance needs an accessible no-argument constructor on the task class; otherwise
            // one of the catches reports the error and null is returned.
            task = taskClass.newInstance();
        } catch (IllegalAccessException e) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(e)));
        } catch (InstantiationException e) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(e)));
        } catch (Exception e) {
            //それ以外のエラー
            EventSender.reportError(context, (ExceptionWrapper.wrap(e)));
        }
        return task;
    }
    /**
     * 仕事(タスク)をできるだけ早く実行する
     *
     * @param context アプリケーションコンテキスト
     * @param key 対象のキー
     */
    private synchronized void doLoggerTask (Context context, String key, Date nowDate, int interval) {
        // Gets a new task object for each run, so no state carries over between runs except the
        // saved time.
        BaseTask task = createTask(context, key);
        if(task == null){
            return;
        }

        // 日付フォーマット
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        // 前回実行時間を取得
        Date prevDate = null;

        ConfigStore configStore = ConfigStore.INSTANCE;

        // Re-read on every call, so a time saved by an earlier key in the same loop is visible
        // here.
        HashMap<String,String> hash = ConfigStore.loadConfig(context, "do_task_time");
        String value;
        value = hash.get(key);
        // A missing or unparsable stored time leaves prevDate null, which the task receives as "no
        // previous run".
        if(null != value) {
            try {
                prevDate = sdf.parse(value);
            } catch (Exception e){
                e.getMessage();
            }
        }
        // Must come before doTask, because the task's decision to run depends on these times.
        task.setTimes(context,prevDate, nowDate, interval); // タスクに実行に必要な時間情報設定
        // タスクの呼び出し
        if(task.doTask()){
            // 実行時間保存
            String nowDateStr = sdf.format(nowDate.getTime());
            // Saved only when doTask returns true, so a skipped or failed run keeps the old time
            // and is retried on the next call. The stored format has one-second precision.
            ConfigStore.saveConfig(context, "do_task_time", key, nowDateStr);
        }
    }

    /**
     * タスク用のJob(Service)の登録
     * @param context [Context]
     * @param itemFlag [Boolean] ネットワークが必須のJobを登録する場合true
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void scheduleTaskJob(Context context, boolean itemFlag) {
        // The network flag is stored inverted: itemFlag true stores 0 and false stores 1.
        PersistableBundle bundle = new PersistableBundle();
        bundle.putInt("BUNDLE_JOB_KIND", 1);
        bundle.putInt("BUNDLE_JOB_TASK_NETWORK_FLAG",
                !itemFlag ? 1: 0);
        // Fixed ids keep the two jobs distinct: 2432 for the network job and 2433 for the
        // non-network job. Calling this again replaces the job with the same id.
        if(itemFlag) {
            //ネットワークが必要
            scheduleJob(context, 2432,
                    true, bundle);
        } else {
            //ネットワークが必要ない
            scheduleJob(context, 2433,
                    false, bundle);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void cancelJob(Context context, int jobId) {
        // Does nothing when the scheduler service is unavailable.
        Object service = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobScheduler scheduler = service instanceof JobScheduler ? (JobScheduler) service : null;
        if(scheduler == null) return;
        scheduler.cancel(jobId);
    }
    /**
     * 有効なタスクキーのSetを取得する
     * @param context アプリケーションコンテキスト
     * @return 実行を許可されたタスクのキーリスト
     */
    private static Set<String> getEnabledTaskKeys(Context context) {
        // Collects every visit log type whose system setting is true, plus the cache-deletion and
        // log-sending keys, which are always added.
        PPLoggerCfgManager configManager = PPLoggerCfgManager.Companion
                .getInstance(context);
        Set<String> keys = new HashSet<>();
        for (String taskKey : VisitLogTypes.INSTANCE.getVisitLogTypes() ) {
            //vlタスクの判定
            if ((boolean)configManager.getSysValue(taskKey)) {
                try {
                    keys.add(taskKey);
                } catch (Exception ex) {
                    EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
                }
            }
        }
        //キャッシュ削除タスクの判定
        try {
            keys.add("delete_cache_log");
        } catch (Exception ex) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
        }
        //トラッキング送信タスクの判定
        try {
            keys.add("send_log_task");
        } catch (Exception ex) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
        }

        return keys;
    }

    /**
     * ネットワークが必要なタスクのキーを取得する
     * @param context アプリケーションコンテキスト
     * @return ネットワーク必須のタスクのキー
     */
    private static Set<String> getNetworkTaskKeys(Context context) {
        // Only the log-sending task needs a network.
        Set<String> keys = new HashSet<>();
        //トラッキング送信タスクの判定
        try {
            keys.add("send_log_task");
        } catch (Exception ex) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
        }

        return keys;
    }

    /**
     * ネットワークが不要なタスクのキーを取得する
     * @param context アプリケーションコンテキスト
     * @return ネットワーク不要のタスクのキー
     */
    private static Set<String> getNonNetworkTaskKeys(Context context) {
        // Enabled visit log types plus cache deletion. Together with getNetworkTaskKeys this
        // covers exactly the keys of getEnabledTaskKeys.
        PPLoggerCfgManager configManager = PPLoggerCfgManager.Companion
                .getInstance(context);
        Set<String> keys = new HashSet<>();
        //vlタスクの判定
        for (String taskKey : VisitLogTypes.INSTANCE.getVisitLogTypes() ) {
            if ((boolean)configManager.getSysValue(taskKey)) {
                try {
                    keys.add(taskKey);
                } catch (Exception ex) {
                    EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
                }
            }
        }
        //キャッシュ削除タスクの判定
        try {
            keys.add("delete_cache_log");
        } catch (Exception ex) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
        }

        return keys;
    }

    /**
     * 実行可能なタスクを抽出して適切な日付を算出する
     *
     * @param context アプリケーションコンテキスト
     * @return long: 次回実行可能時刻(ミリ秒) / -1:次回指定がない
     */
    public final synchronized long updateDate(Context context) {
        //定義済みタスクのキーリストを取得
        ArrayList<String> taskKeyList = new ArrayList(getEnabledTaskKeys(context));
        // Shuffled because at most two tasks run per call, so the order decides which tasks get to
        // run. Random order keeps one task from always going first.
        try {
            Collections.shuffle(taskKeyList);
        } catch (Exception ex) {
            EventSender.reportError(context, (ExceptionWrapper.wrap(ex)));
        }
        //最終実行時間を取得
        HashMap<String, String> doTaskTimeMap;
        ConfigStore configStore = ConfigStore.INSTANCE;

        // Loaded once before the loop. That is enough because each key appears only once in the
        // list.
        doTaskTimeMap = ConfigStore.loadConfig(context, "do_task_time");

        //日付のフォーマット
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        //時間情報
        long nextDoTime = -1L;

        // Caps runs at two per call. Once the cap is reached, the && short-circuit skips doTask,
        // but the next run time is still computed for the remaining tasks.
        int doTaskNum = 0; // 実行を行った回数
        PPLoggerCfgManager configManager = PPLoggerCfgManager.Companion
                .getInstance(context);
        for (String key : taskKeyList) {
            // Taken per key, so later tasks see a slightly later current time than earlier ones.
            Date nowDate = Calendar.getInstance(Locale.ENGLISH).getTime();
            String nowDateStr = sdf.format(nowDate.getTime());

            // 設定からインターバルの指定を取得
            int interval = configManager.getCfgInterval(key + "_interval");
            // 前回実行時間を取得
            Date prevDate = null;
            String value = doTaskTimeMap.get(key);
            if(null != value) {
                try {
                    prevDate = sdf.parse(value);
                } catch (Exception e){
                    e.getMessage();
                }
            }

            // キーからタスククラスを取得
            BaseTask task = createTask(context, key);
            // クラスが取得できているかチェック
            if(task != null){
                // 時間情報の設定
                task.setTimes(context,prevDate, nowDate, interval);
                // 上限を超えていなければタスクを実行
                if(doTaskNum < 2 && task.doTask()) {
                    // 実行回数を加算
                    doTaskNum++;
                    // 正しく実行されたら実行時間を上書きする
                    ConfigStore.saveConfig(context, "do_task_time", key, nowDateStr);
                }
                // 次回実行時間を取得
                Date next = BaseTask.Companion.calculateNextTime(task);
                // アラーム延期判定(nextがnullは次回設定なしを意味)
                if(next != null && ((-1 == nextDoTime) || (next.getTime() < nextDoTime))) {
                    //次回起動時間を最短のものにする
                    nextDoTime = next.getTime();
                }
            }
        }
        // Returns the smallest next time among tasks. For example, next times of 5000 and 3000 ms
        // give 3000; if every task returns null the result stays -1.
        return nextDoTime;
    }

    /**
     * JOBサービス経由での実行
     * @param context アプリケーションコンテキスト
     * @param execValue Boolean:ネットワークが必要な処理か否か(ネットワーク必要な場合true)
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final synchronized void doScheduleTaskJob(Context context, boolean execValue) {
        Object service = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobScheduler scheduler = service instanceof JobScheduler ? (JobScheduler) service : null;

        // Without a scheduler no task runs at all, even though running tasks does not use the
        // scheduler.
        if(scheduler == null) {
            return;
        }
        // ここで実行する処理は最後の実行時刻を調べて未通過な場合直ちに実行する
        ConfigStore configStore = ConfigStore.INSTANCE;
        // The loaded map is discarded; doLoggerTask reloads it for each key.
        ConfigStore.loadConfig(context, "do_task_time");
        Set<String> targetTasks;
        // true selects only the network task; false selects the enabled visit log types and cache
        // deletion.
        if(execValue){
            targetTasks = getNetworkTaskKeys(context);
        } else {
            targetTasks = getNonNetworkTaskKeys(context);
        }
        PPLoggerCfgManager configManager = PPLoggerCfgManager.Companion
                .getInstance(context);
        for (String key : targetTasks) {
            Date nowDate = Calendar.getInstance(Locale.ENGLISH).getTime();

            // 設定からインターバルの指定を取得
            int interval = configManager.getCfgInterval(key + "_interval");
           // No two-run cap here, unlike updateDate; every selected task gets a chance, and each
           // decides from its times whether to act.
           doLoggerTask(context, key, nowDate, interval);
        }

    }

    /**
     * 有効な全タスクを実行し、タスク用のJobを登録する
     * @param context アプリケーションコンテキスト
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final synchronized void scheduleAllTaskJob(Context context) {
        Object service = context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobScheduler scheduler = service instanceof JobScheduler ? (JobScheduler) service : null;
        // Returns before running tasks or registering jobs when the scheduler service is
        // unavailable.
        if(scheduler == null) return;
        // ここで実行する処理は最後の実行時刻を調べて未通過な場合直ちに実行する
        ConfigStore configStore = ConfigStore.INSTANCE;
        ConfigStore.loadConfig(context, "do_task_time");
        Set<String> keys = getEnabledTaskKeys(context);
        PPLoggerCfgManager configManager = PPLoggerCfgManager.Companion
                .getInstance(context);
        for (String key : keys) {
            Date nowDate = Calendar.getInstance(Locale.ENGLISH).getTime();

            // 設定からインターバルの指定を取得
            int interval = configManager.getCfgInterval(key + "_interval");
            // Every enabled task is tried immediately. After the loop, both periodic jobs are
            // registered, replacing any existing jobs with the same ids.
            doLoggerTask(context, key, nowDate, interval);
        }
        //タスク用のJobスケジュール登録
        //ネットワークが必要なタスク
        scheduleTaskJob(context, true);
        //ネットワークが不必要なタスク
        scheduleTaskJob(context, false);
    }
}
