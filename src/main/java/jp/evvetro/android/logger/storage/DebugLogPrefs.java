/*
 * Keeps debug bookkeeping in the "logger_debug" preferences file: per-job start times stored as
 * longs under caller-supplied keys, and two growing history strings whose entries are joined by
 * "|" and whose fields are joined by "_". Every method catches its own exceptions, so failures
 * show up only as a 0 timestamp or an unchanged history.
 */
package jp.evvetro.android.logger.storage;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import jp.evvetro.android.logger.database.LocationStore;

public final class DebugLogPrefs extends PrefsStore {
    public static final Companion Companion = new Companion((byte) 0);

    public DebugLogPrefs(Context context) {
        super(context, "logger_debug");
        Intrinsics.checkNotNullParameter(context, "context");
    }

    /**
     * Returns 0 when the key was never set, when the preferences file could not be opened, or when
     * reading fails.
     */
    public final long getJobStartDate(String str) {
        Intrinsics.checkNotNullParameter(str, "JobKey");
        long j = 0;
        try {
            if (super.isPrefsAvailable()) {
                SharedPreferences sharedPreferences = this.prefs;
                if (sharedPreferences == null) {
                    Intrinsics.throwNpe();
                }
                j = sharedPreferences.getLong(str, 0);
            }
        } catch (Exception e) {
            Intrinsics.checkNotNullParameter("##### [getJobStartDate]error : " + e.getLocalizedMessage(), "message");
        }
        return j;
    }

    public final void setJobStartDate(String str, long j) {
        Intrinsics.checkNotNullParameter(str, "JobKey");
        try {
            Intrinsics.checkNotNullParameter("##### [setJobStartDate] [" + str + "] jobDate : " + j, "message");
            if (super.isPrefsAvailable()) {
                SharedPreferences sharedPreferences = this.prefs;
                if (sharedPreferences == null) {
                    Intrinsics.throwNpe();
                }
                // apply() queues the write without waiting, and nothing happens when the
                // preferences file is unavailable.
                sharedPreferences.edit().putLong(str, j).apply();
            }
        } catch (Exception e) {
            Intrinsics.checkNotNullParameter("##### [setJobStartDate]error : " + e.getLocalizedMessage(), "message");
        }
    }

    public final void appendSendLogHistory(String sendTime, int logSize) {
        Intrinsics.checkNotNullParameter(sendTime, "sendTime");
        try {
            // getStringPref gives null when nothing is stored, which TextUtils.isEmpty treats like
            // an empty string, so the first entry gets no leading separator.
            String oldStr = super.getStringPref("send_log_history");
            Intrinsics.checkNotNullParameter("##### [setSendLogHistory] oldStr:" + oldStr, "message");
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(oldStr)) {
                sb.append(oldStr);
                sb.append("|");
            }
            sb.append(sendTime);
            sb.append("_");
            sb.append(logSize);
            sb.append("_");
            // The third field is always the literal false; for example old "t1_5_false", sendTime
            // "t2" and size 3 produce "t1_5_false|t2_3_false".
            sb.append(false);
            Intrinsics.checkNotNullParameter("##### [setSendLogHistory] stringBuilder:" + sb, "message");
            String sb2 = sb.toString();
            Intrinsics.checkNotNullExpressionValue(sb2, "stringBuilder.toString()");
            // Each call rewrites the whole string with one more entry appended; no method here
            // shortens it.
            super.putStringPref("send_log_history", sb2);
        } catch (Exception ignore) {
        }
    }

    public final void appendAreaLogHistory(LocationStore.LocationRecord logModel, boolean willSend) {
        try {
            StringBuilder sb = new StringBuilder();
            String oldStr = super.getStringPref("area_log_history");
            if (!TextUtils.isEmpty(oldStr)) {
                sb.append(oldStr);
                sb.append("|");
            }
            // A record yields five fields, latitude_longitude_provider_created_now, where now is
            // the current epoch milliseconds; willSend is recorded only for a null record, which
            // yields three fields: null, now and willSend.
            if (logModel != null) {
                sb.append(logModel.latitude);
                sb.append("_");
                sb.append(logModel.longitude);
                sb.append("_");
                sb.append(logModel.provider);
                sb.append("_");
                sb.append(logModel.created);
                sb.append("_");
                sb.append(new Date().getTime());
            } else {
                sb.append("null");
                sb.append("_");
                sb.append(new Date().getTime());
                sb.append("_");
                sb.append(willSend);
            }
            String sb2 = sb.toString();
            Intrinsics.checkNotNullExpressionValue(sb2, "sb.toString()");
            super.putStringPref("area_log_history", sb2);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
