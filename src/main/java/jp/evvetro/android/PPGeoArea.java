/*
 * Abstract base for geographic areas. It holds an ID, a display name and a tag list, and reports
 * the ID and the fixed kind "geoarea" through PPElementInf. Subclasses extend the parcel layout by
 * calling writeToParcel and the Parcel constructor of this class first, then adding their own
 * fields.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public abstract class PPGeoArea implements Parcelable, PPElementInf {
   private final String geoAreaID;
   private final List<PPGeoAreaTag> tags;
   private final String geoAreaName;

   public final String getGeoAreaID() {
      return this.geoAreaID;
   }

   @Override
   public String getId() {
      return this.geoAreaID;
   }

   @Override
   public String getKind() {
      return "geoarea";
   }

   public final List<PPGeoAreaTag> getTags() {
      return this.tags;
   }

   public final String getGeoAreaName() {
      return this.geoAreaName;
   }

   /**
    * Write order is ID, tags, name. The Parcel constructor must read in exactly this order, and
    * subclasses append their fields after it.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.geoAreaID);
      dest.writeTypedList(this.tags);
      dest.writeString(this.geoAreaName);
   }

   /**
    * The parameter order here (ID, name, tags) differs from the field and parcel order (ID, tags,
    * name).
    */
   public PPGeoArea(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags) {
      super();
      this.geoAreaID = geoAreaID;
      this.tags = tags;
      this.geoAreaName = geoAreaName;
   }

   /**
    * Each read value is checked, so a parcel holding a null ID, tag list or name throws
    * NullPointerException instead of building a partial area.
    */
   public PPGeoArea(Parcel in) {
      this.geoAreaID = Objects.requireNonNull(in.readString());
      this.tags = Objects.requireNonNull(in.createTypedArrayList(PPGeoAreaTag.CREATOR));
      this.geoAreaName = Objects.requireNonNull(in.readString());
   }
}
