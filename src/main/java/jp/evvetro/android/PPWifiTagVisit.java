/*
 * Serializable record of a stay under one Wi-Fi tag. It holds the current Wi-Fi visit, the list of
 * visits involved, the tag, start and last-update times, the dwell time and a session ID. All
 * fields are final and assigned directly from the constructor, with no checks or copies.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public final class PPWifiTagVisit implements Serializable {
   private final PPWifiVisit ppWifiVisit;
   /**
    * Stored as passed, so the caller's list and this record share the same instance.
    */
   private final List<PPWifiVisit> ppWifiVisitList;
   private final PPWifiTag ppWifiTag;
   private final Date startTime;
   private final Date lastUpdateTime;
   /**
    * A boxed Long, so the dwell time may be null where no duration is recorded.
    */
   private final Long dwellTime;
   private final String wifiTagSessionID;
   private static final long serialVersionUID = 1L;
   public static final PPWifiTagVisit.Companion Companion = new PPWifiTagVisit.Companion();

   public final PPWifiVisit getPpWifiVisit() {
      return this.ppWifiVisit;
   }

   public final List<PPWifiVisit> getPpWifiVisitList() {
      return this.ppWifiVisitList;
   }

   public final PPWifiTag getPpWifiTag() {
      return this.ppWifiTag;
   }

   public final Date getStartTime() {
      return this.startTime;
   }

   public final Date getLastUpdateTime() {
      return this.lastUpdateTime;
   }

   public final Long getDwellTime() {
      return this.dwellTime;
   }

   public final String getWifiTagSessionID() {
      return this.wifiTagSessionID;
   }

   /**
    * Does not link the tag back to this visit. PPWifiTag.getElement stays null until
    * setParentWifiTagVisit is called separately.
    */
   public PPWifiTagVisit(PPWifiVisit ppWifiVisit, List<PPWifiVisit> ppWifiVisitList, PPWifiTag ppWifiTag, Date startTime, Date lastUpdateTime, Long dwellTime, String wifiTagSessionID) {
      super();
      this.ppWifiVisit = ppWifiVisit;
      this.ppWifiVisitList = ppWifiVisitList;
      this.ppWifiTag = ppWifiTag;
      this.startTime = startTime;
      this.lastUpdateTime = lastUpdateTime;
      this.dwellTime = dwellTime;
      this.wifiTagSessionID = wifiTagSessionID;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
