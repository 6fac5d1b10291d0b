/*
 * A serializable tag for a Wi-Fi element, holding an ID and a name. Its back-reference to the
 * owning PPWifiTagVisit starts as null and is set through setParentWifiTagVisit. getElement
 * follows visit, then Wi-Fi visit, then PPWifi to find the tagged element.
 */
package jp.evvetro.android;

import java.io.Serializable;

public final class PPWifiTag implements Serializable, PPTagInf {
   private final String tagId;
   private final String tagName;
   private PPWifiTagVisit parentWifiTagVisit;
   private static final long serialVersionUID = 1L;
   public static final PPWifiTag.Companion Companion = new PPWifiTag.Companion();

   @Override
   public final String getTargetTagDir() {
      return "wifi_tag_id";
   }

   @Override
   public final String getTagId() {
      return this.tagId;
   }

   @Override
   public final String getEvent() {
      return null;
   }

   @Override
   public final PPElementInf getElement() {
      // Returns null until a parent visit is set. After that, the chain assumes getPpWifiVisit
      // returns non-null.
      return this.parentWifiTagVisit != null ? this.parentWifiTagVisit.getPpWifiVisit().getPpWifi() : null;
   }

   public final String getTagName() {
      return this.tagName;
   }

   public final void setParentWifiTagVisit(PPWifiTagVisit parentWifiTagVisit) {
      this.parentWifiTagVisit = parentWifiTagVisit;
   }

   public PPWifiTag(String tagId, String tagName) {
      super();
      this.tagId = tagId;
      this.tagName = tagName;
      this.parentWifiTagVisit = null;
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
