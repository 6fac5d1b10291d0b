/*
 * A Message subclass describing one error-log row, serializable through its fixed
 * serialVersionUID. Its public string fields mirror the report columns, and three fields start
 * with fixed default values.
 */
package jp.evvetro.android.data.entity;

/**
 * One row of error_log_data. body holds the encoded query string built from the row for upload.
 * os, text (cp_type) and act (cp_act) are not stored: they carry the values an error report sends.
 */
public final class ErrorLogEntity extends Message {
        private static final long serialVersionUID = 1L;

        public int duplicateLogCount;

        /**
         * These fields are filled one by one in EventSender.reportErrorWithDetail from the
         * ErrorReport, TrackingRequest helpers and device storage figures. All of them are
         * strings, including the storage sizes and the state flags.
         */
        public String sdkVersion;
        public String random;
        public String appKey;
        public String ppUuid;
        public String packageName;
        public String logCreateTime;
        public String logCreateDate;
        public String sdkVersionCode;
        public String locationState;
        public String sdkPushState;
        public String bluetoothState;
        public String wifiState;
        public String networkState;
        public String sdkStarted;
        public String beaconStarted;
        public String geoStarted;
        public String wifiStarted;
        public String totalStorage;
        public String freeStorage;
        public String stackTrace;
        public String errorCode;
        public String errorName;
        public String errorMessage;

        /**
         * Every instance starts with these same three values, and nothing in EventSender changes
         * them.
         */
        public String os = "android";
        public String text = "error";
        public String act = "ppm2_error";
}
