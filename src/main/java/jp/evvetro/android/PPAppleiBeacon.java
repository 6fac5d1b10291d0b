/*
 * Holds an Apple-format beacon identity (UUID, major, minor) in final fields and hands name and
 * tags to the PPiBeacon base setters. getBeaconID joins the three identity values into the single
 * ID string the base type reports.
 */
package jp.evvetro.android;

import android.text.TextUtils;

import java.util.List;

public final class PPAppleiBeacon extends PPiBeacon {
   private static final long serialVersionUID = 1L;
   private final String uuid;
   private final int major;
   private final int minor;
   public static final PPAppleiBeacon.Companion Companion = new PPAppleiBeacon.Companion();

   public final String getUuid() {
      return this.uuid;
   }

   public final int getMajor() {
      return this.major;
   }

   public final int getMinor() {
      return this.minor;
   }

   @Override
   public final String getBeaconID() {
      // A UUID made only of digits yields an empty ID. Otherwise the parts are joined with
      // underscores, so uuid "ABC", major 1, minor 2 gives "ABC_1_2".
      return TextUtils.isDigitsOnly(this.uuid) ? "" : this.uuid + "_" + this.major + "_" + this.minor;
   }

   public PPAppleiBeacon(String uuid, int major, int minor, String name, List<PPiBeaconTag> tags) {
      super();
      this.uuid = uuid;
      this.major = major;
      this.minor = minor;
      this.setName(name);
      this.setTags(tags);
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
