/*
 * A Parcelable tag attached to a geo area. It carries an ID, a name and an event string, plus a
 * back-reference to the PPGeoAreaResult that owns it. The reference is null at construction and
 * set later through setParentGeoAreaResult. getElement follows that reference to the area it
 * belongs to. The parcel layout writes ID, name, parent and event, and the Parcel constructor
 * reads them back in that order.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public final class PPGeoAreaTag implements Parcelable, PPTagInf {
   private final String geoAreaTagID;
   private final String geoAreaTagName;
   /**
    * The only mutable field. It is null until the owner sets it, so getElement returns null before
    * that.
    */
   private PPGeoAreaResult parentGeoAreaResult;
   private final String event;
   public static final PPGeoAreaTag.Companion Companion = new PPGeoAreaTag.Companion();
   public static final Parcelable.Creator<PPGeoAreaTag> CREATOR = new Parcelable.Creator<PPGeoAreaTag>() {
      @Override
      public PPGeoAreaTag createFromParcel(Parcel in) {
         return new PPGeoAreaTag(in);
      }

      @Override
      public PPGeoAreaTag[] newArray(int size) {
         return new PPGeoAreaTag[size];
      }
   };

   @Override
   public String getTargetTagDir() {
      // Fixed directory name used by PPTagInf to group geo-area tag IDs.
      return "geoarea_tag_id";
   }

   @Override
   public String getTagId() {
      return this.geoAreaTagID;
   }

   @Override
   public String getEvent() {
      return this.event;
   }

   @Override
   public PPElementInf getElement() {
      // The field is copied to a local once, so the null check and the dereference use the same
      // value.
      PPGeoAreaResult parentGeoAreaResult = this.parentGeoAreaResult;
      return parentGeoAreaResult != null ? parentGeoAreaResult.getPpGeoArea() : null;
   }

   public final String getGeoAreaTagID() {
      return this.geoAreaTagID;
   }

   public final String getGeoAreaTagName() {
      return this.geoAreaTagName;
   }

   public final void setParentGeoAreaResult(PPGeoAreaResult parentGeoAreaResult) {
      this.parentGeoAreaResult = parentGeoAreaResult;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.geoAreaTagID);
      dest.writeString(this.geoAreaTagName);
      // The parent may still be null here. writeParcelable records that, so the read side gets
      // null back.
      dest.writeParcelable(this.parentGeoAreaResult, flags);
      dest.writeString(this.getEvent());
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public PPGeoAreaTag(String geoAreaTagID, String geoAreaTagName, String geoAreaEvent) {
      super();
      this.geoAreaTagID = geoAreaTagID;
      this.geoAreaTagName = geoAreaTagName;
      this.parentGeoAreaResult = null;
      this.event = geoAreaEvent;
   }

   /**
    * Reads fields in the same order writeToParcel wrote them. A null ID, name or event throws
    * NullPointerException, while a null parent is accepted.
    */
   private PPGeoAreaTag(Parcel in) {
      this.geoAreaTagID = Objects.requireNonNull(in.readString());
      this.geoAreaTagName = Objects.requireNonNull(in.readString());
      this.parentGeoAreaResult = (PPGeoAreaResult) in.readParcelable(PPGeoAreaResult.class.getClassLoader());
      this.event = Objects.requireNonNull(in.readString());
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
