package jp.evvetro.android.logger.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Date;

import jp.evvetro.android.logger.database.LocationStore;
import v.d_2;

/**
 * Debug history kept in the "logger_debug" preferences file.
 */
public final class DebugLogPrefs extends PrefsStore {
    public static final Companion Companion = new Companion((byte) 0);

    public DebugLogPrefs(Context context) {
        super(context, "logger_debug");
        d_2.g(context, "context");
    }

    /**
     * Returns 0 when prefs are unavailable, the key is absent, or reading fails.
     */
    public final long getJobStartDate(String str) {
        d_2.g(str, "JobKey");
        long j = 0;
        try {
            if (super.isPrefsAvailable()) {
                SharedPreferences sharedPreferences = this.prefs;
                if (sharedPreferences == null) {
                    d_2.m();
                }
                j = sharedPreferences.getLong(str, 0);
            }
        } catch (Exception e) {
            d_2.g("##### [getJobStartDate]error : " + e.getLocalizedMessage(), "message");
        }
        return j;
    }

    public final void setJobStartDate(String str, long j) {
        d_2.g(str, "JobKey");
        try {
            d_2.g("##### [setJobStartDate] [" + str + "] jobDate : " + j, "message");
            if (super.isPrefsAvailable()) {
                SharedPreferences sharedPreferences = this.prefs;
                if (sharedPreferences == null) {
                    d_2.m();
                }
                // apply() updates memory at once and writes to disk asynchronously. When prefs are
                // unavailable the call is silently skipped.
                sharedPreferences.edit().putLong(str, j).apply();
            }
        } catch (Exception e) {
            d_2.g("##### [setJobStartDate]error : " + e.getLocalizedMessage(), "message");
        }
    }

    /**
     * Appends "sendTime_logSize_false" to the "|"-joined history. For example, "t1_12_false" then
     * "t1_12_false|t2_5_false". The last field is always false, and any failure is swallowed.
     */
    public final void appendSendLogHistory(String sendTime, int logSize) {
        d_2.g(sendTime, "sendTime");
        try {
            String oldStr = super.getStringPref("send_log_history");
            if (oldStr == null) {
                d_2.m();
            }
            d_2.g("##### [setSendLogHistory] oldStr:" + oldStr, "message");
            StringBuilder sb = new StringBuilder();
            if (!TextUtils.isEmpty(oldStr)) {
                sb.append(oldStr);
                sb.append("|");
            }
            sb.append(sendTime);
            sb.append("_");
            sb.append(logSize);
            sb.append("_");
            sb.append(false);
            d_2.g("##### [setSendLogHistory] stringBuilder:" + sb, "message");
            String sb2 = sb.toString();
            d_2.c(sb2, "stringBuilder.toString()");
            super.putStringPref("send_log_history", sb2);
        } catch (Exception ignore) {
        }
    }

    /**
     * Two entry shapes share one "|"-joined list. A record gives "lat_lon_provider_created_now"
     * without willSend, and a null record gives "null_now_willSend", so readers must handle five
     * or three fields.
     */
    public final void appendAreaLogHistory(LocationStore.LocationRecord logModel, boolean willSend) {
        try {
            StringBuilder sb = new StringBuilder();
            String oldStr = super.getStringPref("area_log_history");
            if (!TextUtils.isEmpty(oldStr)) {
                sb.append(oldStr);
                sb.append("|");
            }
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
            d_2.c(sb2, "sb.toString()");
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
