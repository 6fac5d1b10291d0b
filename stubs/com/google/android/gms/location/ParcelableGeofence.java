// Part of the stand-in for Google Play services location (play-services-location): the Geofence that
// Geofence.Builder builds, parcelable so that GeofencingEvent can carry it in an intent.
package com.google.android.gms.location;

import android.os.Parcel;
import android.os.Parcelable;

final class ParcelableGeofence implements Geofence, Parcelable {
    private final String requestId;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final int transitionTypes;
    private final long expirationTime;

    ParcelableGeofence(String requestId, double latitude, double longitude, float radius, int transitionTypes,
            long expirationTime) {
        this.requestId = requestId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.transitionTypes = transitionTypes;
        this.expirationTime = expirationTime;
    }

    @Override
    public String getRequestId() {
        return requestId;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public float getRadius() {
        return radius;
    }

    @Override
    public int getTransitionTypes() {
        return transitionTypes;
    }

    @Override
    public long getExpirationTime() {
        return expirationTime;
    }

    @Override
    public String toString() {
        return "Geofence[" + requestId + " " + latitude + "," + longitude + " r=" + radius + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(requestId);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeFloat(radius);
        dest.writeInt(transitionTypes);
        dest.writeLong(expirationTime);
    }

    public static final Creator<ParcelableGeofence> CREATOR = new Creator<ParcelableGeofence>() {
        @Override
        public ParcelableGeofence createFromParcel(Parcel in) {
            return new ParcelableGeofence(in.readString(), in.readDouble(), in.readDouble(), in.readFloat(),
                    in.readInt(), in.readLong());
        }

        @Override
        public ParcelableGeofence[] newArray(int size) {
            return new ParcelableGeofence[size];
        }
    };
}
