/*
 * Describes one error by pairing an ErrorKind, the kind of element it concerns, with an
 * ErrorCause, the reason it arose. Both are fixed at construction and exposed only through
 * getters. The class is Serializable, so an instance can be stored or passed as a serialized
 * value. It also defines one action name and a set of key strings that other code uses; nothing in
 * this class reads those keys.
 */
package jp.evvetro.android;

import java.io.Serializable;

public final class PPErrorCause implements Serializable {
   private final PPErrorCause.ErrorKind kind;
   private final PPErrorCause.ErrorCause cause;
   /**
    * Action name string. Unlike the keys below, it is namespaced with the package name.
    */
   public static final String PPSDK_ACTION_ERROR_CAUSE = "jp.evvetro.android.ERROR_CAUSE";
   /**
    * Keys for the last notice date, the cause, the notice data, a per-day count and the notice ID.
    * They are only string constants here, and no logic in this class depends on them.
    */
   public static final String PPSDK_ACTION_KEY_LAST_NOTICE_DATE = "ppsdk_action_key_last_notice_date";
   public static final String PPSDK_ACTION_KEY_ERROR_CAUSE = "ppsdk_action_key_error_cause";
   public static final String PPSDK_ACTION_KEY_ERROR_NOTICE_DATA = "ppsdk_action_key_error_notice_data";
   public static final String PPSDK_ACTION_KEY_COUNT_PER_DAY = "ppsdk_action_key_count_per_day";
   public static final String PPSDK_ACTION_KEY_NOTICE_ID = "ppsdk_action_key_notice_id";
   /**
    * Keys for the frequency settings: a maximum count, push interval and limit, user interval,
    * re-push count, and the start and end of an NG window.
    */
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_MAX_COUNT = "ppsdk_action_key_error_frequency_max_count";
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_PUSH_INTERVAL = "ppsdk_action_key_error_frequency_push_interval";
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_PUSH_LIMIT = "ppsdk_action_key_error_frequency_push_limit";
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_USER_INTERVAL = "ppsdk_action_key_error_frequency_user_interval";
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_RE_PUSH_COUNT = "ppsdk_action_key_error_frequency_re_push_count";
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_NG_START = "ppsdk_action_key_error_frequency_ng_start";
   public static final String PPSDK_ACTION_KEY_ERROR_FREQUENCY_NG_END = "ppsdk_action_key_error_frequency_ng_end";
   public static final PPErrorCause.Companion Companion = new PPErrorCause.Companion();

   public final PPErrorCause.ErrorKind getKind() {
      return this.kind;
   }

   public final PPErrorCause.ErrorCause getCause() {
      return this.cause;
   }

   public PPErrorCause(PPErrorCause.ErrorKind kind, PPErrorCause.ErrorCause cause) {
      super();
      this.kind = kind;
      this.cause = cause;
   }

   public static final class Companion {
      private Companion() {
      }
   }

   /**
    * The FREQUENCY_* values split frequency-limit failures into local and non-local per-day and
    * NG-time checks, plus per-notification and opened-count limits. The other values cover network
    * and notification-info failures and an UNKNOWN fallback.
    */
   public static enum ErrorCause {
      FREQUENCY,
      FREQUENCY_LOCAL_PER_DAY,
      FREQUENCY_LOCAL_NG_TIME,
      FREQUENCY_PER_DAY,
      FREQUENCY_PER_NOTIFICATION,
      FREQUENCY_NG_TIME,
      FREQUENCY_OPENED_COUNT,
      NETWORK,
      NOTIFICATION_INFO,
      UNKNOWN
   }

   /**
    * Element categories an error can concern. UNKNOWN is the fallback when none applies.
    */
   public static enum ErrorKind {
      BEACON,
      GEO_AREA,
      WIFI,
      NOTIFICATION,
      UNKNOWN
   }
}
