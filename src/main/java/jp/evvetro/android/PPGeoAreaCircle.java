/*
 * A geo-area given by a center Location and an int radius, carried between processes as a
 * Parcelable. writeToParcel and the private Parcel constructor must keep the same order. The base
 * fields go through the superclass first, then the center as a typed Location, then the radius.
 * CREATOR lets the framework rebuild instances through that constructor.
 */
package jp.evvetro.android;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * Circular geo-area: a center and a radius in meters (the level of the area's first point).
 */
public final class PPGeoAreaCircle extends PPGeoArea {
   private final Location center;
   private final int radius;
   public static final Parcelable.Creator<PPGeoAreaCircle> CREATOR = new Parcelable.Creator<PPGeoAreaCircle>() {
      @Override
      public PPGeoAreaCircle createFromParcel(Parcel in) {
         return new PPGeoAreaCircle(in);
      }

      @Override
      public PPGeoAreaCircle[] newArray(int size) {
         return new PPGeoAreaCircle[size];
      }
   };

   public final Location getCenter() {
      return this.center;
   }

   public final int getRadius() {
      return this.radius;
   }

   /**
    * The base fields go first, because the private constructor calls super(in) before it reads
    * the center and radius.
    */
   @Override
   public void writeToParcel(Parcel dest, int flags) {
      super.writeToParcel(dest, flags);
      dest.writeTypedObject(this.center, flags);
      dest.writeInt(this.radius);
   }

   @Override
   public int describeContents() {
      return 0;
   }

   public PPGeoAreaCircle(String geoAreaID, String geoAreaName, List<PPGeoAreaTag> tags, Location center, int radius) {
      super(geoAreaID, geoAreaName, tags);
      this.center = center;
      this.radius = radius;
   }

   private PPGeoAreaCircle(Parcel in) {
      super(in);
      // A center written as null reads back as null and requireNonNull then throws, so the center
      // must be non-null to survive a parcel round trip.
      this.center = Objects.requireNonNull(in.readTypedObject(Location.CREATOR));
      this.radius = in.readInt();
   }
}
