/*
 * A geo area shaped as a polygon of apex Locations, layered on PPGeoArea. The Parcelable support
 * appends the apex list after the base fields on write, and the CREATOR rebuilds the polygon
 * through the private Parcel constructor in that same order.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

public final class PPGeoAreaPolygon extends PPGeoArea {
   private final List<Location> apexLocationList;
   public static final PPGeoAreaPolygon.Companion Companion = new PPGeoAreaPolygon.Companion();
   /**
    * Android uses this to recreate polygons from a parcel. Each element goes through the private
    * constructor.
    */
   public static final Parcelable.Creator<PPGeoAreaPolygon> CREATOR = new Parcelable.Creator<PPGeoAreaPolygon>() {
      @Override
      public PPGeoAreaPolygon createFromParcel(Parcel in) {
         return new PPGeoAreaPolygon(in);
      }

      @Override
      public PPGeoAreaPolygon[] newArray(int size) {
         return new PPGeoAreaPolygon[size];
      }
   };

   public final List<Location> getApexLocationList() {
      return this.apexLocationList;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      // The base fields must come first because PPGeoArea(Parcel) reads them before this class
      // reads the apex list.
      super.writeToParcel(dest, flags);
      dest.writeTypedList(this.apexLocationList);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   /**
    * The list is stored as given, not copied, so later changes the caller makes to it show through
    * getApexLocationList.
    */
   public PPGeoAreaPolygon(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, List<? extends Location> apexLocationList) {
      super(geoAreaID, geoAreaName, tags);
      this.apexLocationList = (List<Location>) apexLocationList;
   }

   private PPGeoAreaPolygon(Parcel in) {
      super(in);
      // Fails with NullPointerException if the parcel holds a null apex list.
      this.apexLocationList = Objects.requireNonNull(in.createTypedArrayList(Location.CREATOR));
   }

   public static final class Companion {
      private Companion() {
      }
   }
}
