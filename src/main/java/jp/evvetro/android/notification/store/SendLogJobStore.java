/*
 * Keeps a queue of scheduled log-send jobs as one JSON array string under pp_send_log_job_id_list
 * in the pp_schedule preference file. Each entry is an object with jobID, logType and sendTime.
 * addJob appends, removeJob rewrites the array without the matching ids, and getJobs and getJobIds
 * parse it back. The instance methods are synchronized on the shared INSTANCE, which keeps their
 * read-modify-write cycles from interleaving, while the static clearSendLogJobs does not take that
 * lock.
 */
package jp.evvetro.android.notification.store;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.beacon.SendRecord;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SendLogJobStore {

    public static final SendLogJobStore INSTANCE = new SendLogJobStore();

    private SendLogJobStore() {
    }

    public static void clearSendLogJobs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        PrefsHelper.removePref(
                context,
                "pp_schedule",
                "pp_send_log_job_id_list");
    }

    /**
     * The one place that reads the stored array string, used by every instance method so that the
     * file and key stay in step.
     */
    private static String readJobListJson(Context context) {
        return PrefsHelper.getPrefString(
                context,
                "pp_schedule",
                "pp_send_log_job_id_list");
    }

    /**
     * Appends without checking for an existing jobID, so adding job 5 twice leaves two entries. If
     * the stored string fails to parse, the exception is caught and the new job is not saved.
     */
    public final synchronized void addJob(Context context, int jobId, long sendTime, String logType) {
        Intrinsics.checkNotNullParameter(context, "context");
        JSONObject jobJsonObj = new JSONObject();
        try {
            String json = readJobListJson(context);
            JSONArray jobArrayList;
            if (!TextUtils.isEmpty(json)) {
                jobArrayList = new JSONArray(json);
            } else {
                jobArrayList = new JSONArray();
            }
            jobJsonObj.put("jobID", jobId);
            jobJsonObj.put("logType", logType);
            jobJsonObj.put("sendTime", sendTime);
            jobArrayList.put(jobJsonObj);
            jobArrayList.toString(3);
            PrefsHelper.setPrefString(
                    context,
                    "pp_schedule",
                    "pp_send_log_job_id_list",
                    jobArrayList.toString());
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Drops every entry whose jobID equals jobId, so duplicates are all removed at once. An empty
     * stored string skips the write.
     */
    public final synchronized void removeJob(Context context, int jobId) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            String json = readJobListJson(context);
            if (!TextUtils.isEmpty(json)) {
                JSONArray jobArrayList = new JSONArray(json);
                JSONArray remaining = new JSONArray();
                jobArrayList.length();
                int length = jobArrayList.length();
                for (int i = 0; i < length; i++) {
                    JSONObject jobJsonObj = jobArrayList.getJSONObject(i);
                    // optInt turns a missing or non-numeric jobID into 0, so removeJob with 0 also
                    // drops such entries.
                    if (jobId != jobJsonObj.optInt("jobID")) {
                        remaining.put(jobJsonObj);
                    }
                }
                remaining.length();
                remaining.toString(3);
                // The filtered array is written even when no entry matched, and it becomes an
                // empty array string once the last job is removed.
                PrefsHelper.setPrefString(
                        context,
                        "pp_schedule",
                        "pp_send_log_job_id_list",
                        remaining.toString());
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
    }

    /**
     * Maps each entry to a SendRecord, taking code from jobID, text from logType and timestamp
     * from sendTime.
     */
    public final synchronized List<SendRecord> getJobs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<SendRecord> list = new ArrayList<>();
        try {
            String json = readJobListJson(context);
            JSONArray jobArrayList;
            if (!TextUtils.isEmpty(json)) {
                jobArrayList = new JSONArray(json);
            } else {
                jobArrayList = new JSONArray();
            }
            int length = jobArrayList.length();
            for (int i = 0; i < length; i++) {
                JSONObject jobJsonObj = jobArrayList.getJSONObject(i);
                // getInt, getString and getLong throw on a missing field, which ends the loop. The
                // records built before that entry are still returned.
                int jobId = jobJsonObj.getInt("jobID");
                String logType = jobJsonObj.getString("logType");
                long sendTime = jobJsonObj.getLong("sendTime");
                SendRecord sendRecord = new SendRecord();
                sendRecord.code = jobId;
                sendRecord.text = logType;
                sendRecord.timestamp = sendTime;
                list.add(sendRecord);
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
        return list;
    }

    /**
     * Unlike getJobs, this lets an entry without a jobID through as 0, because optInt does not
     * throw, so the loop does not stop there.
     */
    public final synchronized List<Integer> getJobIds(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        List<Integer> list = new ArrayList<>();
        try {
            String json = readJobListJson(context);
            JSONArray jobArrayList;
            if (!TextUtils.isEmpty(json)) {
                jobArrayList = new JSONArray(json);
            } else {
                jobArrayList = new JSONArray();
            }
            int length = jobArrayList.length();
            for (int i = 0; i < length; i++) {
                JSONObject jobJsonObj = jobArrayList.getJSONObject(i);
                list.add(Integer.valueOf(jobJsonObj.optInt("jobID")));
            }
        } catch (Exception exception) {
            exception.getMessage();
        }
        return list;
    }
}
