package jp.evvetro.android.tasks;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

import compat.Joiner;
import kotlin.jvm.internal.Intrinsics;
import jp.evvetro.android.beacon.EventSender;
import jp.evvetro.android.beacon.LogSendNetworkManager;
import jp.evvetro.android.beacon.LogUploader;
import jp.evvetro.android.beacon.UploadResult;
import jp.evvetro.android.data.entity.Message;
import jp.evvetro.android.store.LogRepository;
import jp.evvetro.android.store.SldStore;
import jp.evvetro.android.error.exception.ExceptionWrapper;
import jp.evvetro.android.notification.store.AppConfigPrefs;
import jp.evvetro.android.notification.store.BatchPrefs;
import jp.evvetro.android.notification.store.LogDataStore;
import jp.evvetro.android.notification.store.PermissionFlags;
import jp.evvetro.android.notification.store.ProfilePrefs;
import jp.evvetro.android.schedule.PPScheduleManager;
import jp.evvetro.android.util.AppMeta;
import jp.evvetro.android.util.DateUtils2;
import kotlin.text.StringsKt;

/**
 * Uploads stored SLD messages and error logs on the interval read from AppConfigPrefs;
 * getDefaultIntervalMillis gives 60000 ms.
 */
public final class SendFeedbackTask extends ScheduledTask implements Serializable {

    private static final long serialVersionUID = -695909099608651295L;

    public static final Companion Companion = new Companion((byte) 0);

    /**
     * Log-time keys stamped after a successful no-type send of all stored messages.
     */
    private final String[] eventTypes = new String[]{
            "visit", "arrive", "depart", "servicestart", "CLICK", "IMP", "at", "left",
            "location", "to_be_location", "visit_wifi", "arrive_wifi", "depart_wifi",
            "servicestart_wifi", "servicestart_geo", "visit_ibeacon_proximity", "arrive_ibeacon_proximity", "depart_ibeacon_proximity",
            "visit_ppbeacon_proximity", "arrive_ppbeacon_proximity", "depart_ppbeacon_proximity", "visit_ibeacon_tag_proximity",
            "arrive_ibeacon_tag_proximity", "depart_ibeacon_tag_proximity", "visit_ppbeacon_tag_proximity", "arrive_ppbeacon_tag_proximity",
            "depart_ppbeacon_tag_proximity"
    };

    /**
     * A logId of -1 skips the single-id lookup, and a null placeId keys the log time by type
     * alone.
     */
    public static boolean sendDefault(SendFeedbackTask task, Context context, String str) {
        return task.send(context, str, -1L, null);
    }

    @Override
    public final String getName() {
        return "prepare.send.feedback.task";
    }

    @Override
    public final long getIntervalMillis(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return AppConfigPrefs.INSTANCE.getSendLogInterval(context);
    }

    /**
     * Returns 2 without stamping anything when the remote stop flag is set or the service has not
     * started. Otherwise it returns 1, even if the request fails or throws.
     */
    @Override
    public final int execute(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (PermissionFlags.INSTANCE.isRemoteStopPpsdkFlag(context)) {
            return 2;
        }
        if (!PermissionFlags.isServiceStartFlag(context)) {
            return 2;
        }
        // The batch time is stamped before any sending, so it marks the attempt, not a success.
        BatchPrefs.INSTANCE.setBatchTime(context, "batch.feedback", new Date().getTime());
        LogDataStore.setLocationLogCreated(context, DateUtils2.getTimeMillis(new Date()));
        EventSender.INSTANCE.sendLocationHistory(context);
        try {
            if (Intrinsics.areEqual("REQUEST_OK",
                    LogSendNetworkManager.sendRequest(LogSendNetworkManager.Companion.getInstance(context), null))) {
                // Only a REQUEST_OK reply cancels every scheduled job.
                PPScheduleManager.Companion.getInstance(context).cancelAllJobs();
                return 1;
            }
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * A null type sends all stored messages, then the error logs under a throttle. A non-null type
     * sends one message when logId >= 0 (0 included), otherwise all messages of that type. Returns
     * false only when an upload fails; an empty list counts as success.
     */
    public final boolean send(Context context, String str, long logId, String placeId) {
        String type = str;
        Intrinsics.checkNotNullParameter(context, "context");
        if (str == null) {
            List<Message> allSlds = SldStore.INSTANCE.getAllSlds(context);
            if (allSlds != null && !allSlds.isEmpty()) {
                if (!sendEvents(context, allSlds, null)) {
                    return false;
                }
                // Stamped only after the all-messages upload has succeeded.
                for (String key : this.eventTypes) {
                    LogDataStore.INSTANCE.setLogTime(context, key, DateUtils2.getTimeMillis(new Date()));
                }
            } else if (AppMeta.INSTANCE.isDebugSendLogHistory(context)) {
                LogDataStore.INSTANCE.appendSendLogSize(context, 0, 0, null, false, false, false);
            }
            // The default of 86400 s is one day; an interval of 0 turns the throttle off.
            long errorIntervalSec = ProfilePrefs.INSTANCE.getPrefs(context).getInt(ProfilePrefs.SendIntervalKey.PP_SEND_ERROR.name(), 86400);
            long logerrorTime = LogDataStore.INSTANCE.getLogTime(context, "ppm2_error");
            // Error logs are skipped while the last send lies within the interval (less five minutes)
            boolean locationSldServer = false;
            // A log time of 0 means no error send has been recorded, so nothing is skipped.
            if (0 != errorIntervalSec && 0 != logerrorTime) {
                long errorReportDiffTime = DateUtils2.getTimeMillis(new Date()) - logerrorTime;
                // For example, with 86400 s the window is 86,400,000 − 300,000 = 86,100,000 ms (23
                // h 55 min). The multiply is done in long. A negative difference, from a clock set
                // back, does not skip.
                if (errorReportDiffTime < (1000 * errorIntervalSec) - 300000 && errorReportDiffTime >= 0) {
                    locationSldServer = true;
                }
            }
            if (locationSldServer) {
                return true;
            }
            List<Message> errorLogs = LogRepository.INSTANCE.getLogs(context);
            if (errorLogs != null && !errorLogs.isEmpty()) {
                if (sendEvents(context, errorLogs, "ppm2_error")) {
                    LogDataStore.INSTANCE.setLogTime(context, "ppm2_error", DateUtils2.getTimeMillis(new Date()));
                    return true;
                }
                return false;
            }
            // With nothing to send, a zero-size entry is recorded under "ppm2_error", but only in
            // debug history mode.
            if (!AppMeta.INSTANCE.isDebugSendLogHistory(context)) {
                return true;
            }
            type = "ppm2_error";
        } else {
            List<Message> slds;
            // A negative logId selects by type. An id with no stored message gives an empty list,
            // which counts as nothing to send.
            if (0 <= logId) {
                ArrayList arrayList = new ArrayList();
                Message sldsId = SldStore.INSTANCE.getSld(context, logId);
                if (sldsId != null) {
                    arrayList.add(sldsId);
                }
                slds = arrayList;
            } else {
                SldStore sldStore = SldStore.INSTANCE;
                slds = sldStore.getSldsByType(context, str);
            }
            if (slds != null && slds.size() > 0) {
                if (sendEvents(context, slds, str)) {
                    // A given placeId makes the key combine type and place, so each place keeps
                    // its own send time.
                    String searchLogCode = !TextUtils.isEmpty(placeId) ? Joiner.join(str, "_", placeId) : type;
                    LogDataStore.INSTANCE.setLogTime(context, searchLogCode, DateUtils2.getTimeMillis(new Date()));
                    return true;
                }
                return false;
            }
            if (!AppMeta.INSTANCE.isDebugSendLogHistory(context)) {
                return true;
            }
        }
        LogDataStore.INSTANCE.appendSendLogSize(context, 0, 0, type, false, false, false);
        return true;
    }

    /**
     * Returns false when the upload throws (the error is reported) or returns null. A resultString
     * matching "false" is failure; any other value is success.
     */
    private static boolean sendEvents(Context context, List<? extends Message> list, String str) {
        UploadResult uploadBeaconLists;
        try {
            LogUploader logUploader = LogUploader.instance;
            uploadBeaconLists = LogUploader.uploadBeaconLists(context, list, str);
        } catch (Exception e) {
            EventSender.reportError(context, ExceptionWrapper.wrap(e));
            uploadBeaconLists = null;
        }
        boolean success = false;
        if (uploadBeaconLists == null) {
            return false;
        }
        if (StringsKt.equals("false", uploadBeaconLists.resultString, true)) {
            uploadBeaconLists.failureIds.size();
        } else {
            success = true;
        }
        List<Long> successIds = uploadBeaconLists.successIds;
        new JSONArray(successIds).toString();
        return success;
    }

    @Override
    public final long getDefaultIntervalMillis() {
        // 60000 ms is one minute.
        return 60000L;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte marker) {
            this();
        }
    }
}
