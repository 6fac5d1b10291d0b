/*
 * An immutable record of one geo-area event, passed as a Parcelable. writeToParcel and the private
 * Parcel constructor mirror each other field by field. The order is session ID, start and event
 * times as epoch milliseconds, dwell time, status as its constant name, and then the geo-area as a
 * nested Parcelable. Any change to one side must be matched on the other, or later fields are read
 * from the wrong positions.
 */
package jp.evvetro.android;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One geo-area event (at, inside, left) handed to the app in the GEOAREA broadcast.
 */
public final class PPGeoAreaResult implements Parcelable {
   private final String geoAreaSessionID;
   private final Date startTime;
   private final Date eventTime;
   /**
    * dwellTime is in seconds while the dates hold milliseconds, so a start at 0 ms and an event at
    * 330,000 ms give 330.
    */
   private final long dwellTime;
   private final PPGeoAreaResultStatus status;
   private final PPGeoArea ppGeoArea;

   public enum PPGeoAreaResultStatus {
      PP_GEO_AREA_RESULT_STATUS_AT, PP_GEO_AREA_RESULT_STATUS_INSIDE, PP_GEO_AREA_RESULT_STATUS_LEFT
   }

   public static final Parcelable.Creator<PPGeoAreaResult> CREATOR = new Parcelable.Creator<PPGeoAreaResult>() {
      @Override
      public PPGeoAreaResult createFromParcel(Parcel in) {
         return new PPGeoAreaResult(in);
      }

      @Override
      public PPGeoAreaResult[] newArray(int size) {
         return new PPGeoAreaResult[size];
      }
   };

   /**
    * @param dwellTime seconds from startTime to eventTime
    */
   public PPGeoAreaResult(String geoAreaSessionID, Date startTime, Date eventTime, long dwellTime, PPGeoAreaResultStatus status, PPGeoArea ppGeoArea) {
      this.geoAreaSessionID = geoAreaSessionID;
      this.startTime = startTime;
      this.eventTime = eventTime;
      this.dwellTime = dwellTime;
      this.status = status;
      this.ppGeoArea = ppGeoArea;
   }

   private PPGeoAreaResult(Parcel in) {
      this.geoAreaSessionID = in.readString();
      this.startTime = new Date(in.readLong());
      this.eventTime = new Date(in.readLong());
      this.dwellTime = in.readLong();
      // valueOf needs a constant of exactly the written name, and an unknown name throws
      // IllegalArgumentException.
      this.status = PPGeoAreaResultStatus.valueOf(in.readString());
      // PPGeoArea's class loader lets the concrete subclass that was written, such as
      // PPGeoAreaCircle, be found and rebuilt through its own CREATOR.
      this.ppGeoArea = in.readParcelable(PPGeoArea.class.getClassLoader());
   }

   public final String getGeoAreaSessionID() {
      return this.geoAreaSessionID;
   }

   public final Date getStartTime() {
      return this.startTime;
   }

   public final long getDwellTime() {
      return this.dwellTime;
   }

   public final PPGeoArea getPpGeoArea() {
      return this.ppGeoArea;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeString(this.geoAreaSessionID);
      // A null start or event time throws NullPointerException here, so both must be set before
      // the object is parceled.
      dest.writeLong(this.startTime.getTime());
      dest.writeLong(this.eventTime.getTime());
      dest.writeLong(this.dwellTime);
      dest.writeString(this.status.name());
      dest.writeParcelable(this.ppGeoArea, flags);
   }

   @Override
   public int describeContents() {
      return 0;
   }
}
