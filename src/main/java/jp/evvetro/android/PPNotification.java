/*
 * An immutable value carrying one app-data-only notice. Its ID, title, message and extra data are
 * all set once in the constructor and only read back through getters.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * A notice handed to the app as data (display mode APPDATA_ONLY).
 */
public final class PPNotification implements Serializable {
   /**
    * A fixed serialVersionUID keeps deserialization from failing on a computed-ID mismatch after
    * the class is recompiled.
    */
   private static final long serialVersionUID = 1L;
   private final String noticeId;
   private final String title;
   private final String message;
   private final String extraData;

   public PPNotification(String noticeId, String title, String message, String extraData) {
      this.noticeId = noticeId;
      this.title = title;
      this.message = message;
      this.extraData = extraData;
   }

   public final String getNoticeId() {
      return this.noticeId;
   }

   public final String getTitle() {
      return this.title;
   }

   public final String getMessage() {
      return this.message;
   }

   public final String getExtraData() {
      return this.extraData;
   }
}
