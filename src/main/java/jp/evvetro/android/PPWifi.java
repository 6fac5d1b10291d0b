/*
 * A Wi-Fi access point element with an ID, name, BSSID, UUID and a tag list. Through PPElementInf
 * it reports the BSSID as its ID and "wifi" as its kind. The object is Serializable and takes its
 * own copy of the tags passed in.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class PPWifi implements Serializable, PPElementInf {
   private final String wifiId;
   private String name;
   private List<PPWifiTag> tags;
   private final String bssid;
   private final String wifiUuid;
   private static final long serialVersionUID = 1L;
   public static final PPWifi.Companion Companion = new PPWifi.Companion();

   public final String getWifiId() {
      return this.wifiId;
   }

   public final String getName() {
      return this.name;
   }

   public final List<PPWifiTag> getTags() {
      return this.tags;
   }

   public final String getBssid() {
      return this.bssid;
   }

   public final String getWifiUuid() {
      return this.wifiUuid;
   }

   @Override
   public final String getId() {
      return this.bssid;
   }

   @Override
   public final String getKind() {
      return "wifi";
   }

   public PPWifi(String wifiId, String wifiName, String bssid, String wifiUuid, List<PPWifiTag> tags) {
      super();
      this.wifiId = wifiId;
      this.bssid = bssid;
      this.wifiUuid = wifiUuid;
      this.name = wifiName;
      // Copying detaches the stored list from the caller's list. A null tags argument throws
      // NullPointerException in the ArrayList constructor.
      this.tags = new ArrayList<>(tags);
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
