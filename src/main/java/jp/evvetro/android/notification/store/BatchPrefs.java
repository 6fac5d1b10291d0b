/*
 * Keeps batch-job timestamps as longs in the private SharedPreferences file pp_batch_pref, which
 * every method reaches through getPrefs. Writers store a time under a key, and readers return 0
 * when the key has never been written.
 */
package jp.evvetro.android.notification.store;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import kotlin.jvm.internal.Intrinsics;

public final class BatchPrefs {

    public static final BatchPrefs INSTANCE = new BatchPrefs();

    private BatchPrefs() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("pp_batch_pref", Context.MODE_PRIVATE);
    }

    /**
     * The caller's batchType string is the preference key itself, so a timestamp can only be read
     * back with the same string. apply() queues the disk write and returns at once.
     */
    public final synchronized void setBatchTime(Context context, String batchType, long time) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(batchType, "batchType");
        getPrefs(context).edit().putLong(batchType, time).apply();
    }

    /**
     * Zeroes the batch.feedback key with commit() rather than apply(), so the value is on disk
     * before the method returns.
     */
    @SuppressLint("ApplySharedPref")
    public final synchronized void resetFeedbackTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        getPrefs(context).edit().putLong("batch.feedback", 0L).commit();
    }

    /**
     * isNetwork picks one of two keys, so network and non-network jobs keep separate times, which
     * getDoTime reads back when given the same flag.
     */
    public static void setDoTime(Context context, long time, boolean isNetwork) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences.Editor editor = getPrefs(context).edit();
        String key = isNetwork
                ? "pp_network_batch_job_do_time"
                : "pp_not_network_batch_job_do_time";
        editor.putLong(key, time).apply();
    }

    public static long getDoTime(Context context, boolean isNetwork) {
        Intrinsics.checkNotNullParameter(context, "context");
        String key = isNetwork
                ? "pp_network_batch_job_do_time"
                : "pp_not_network_batch_job_do_time";
        return getPrefs(context).getLong(key, 0L);
    }

    public static long getS3ListRequestTime(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return getPrefs(context).getLong("pp_s3_list_request_time", 0L);
    }
}
