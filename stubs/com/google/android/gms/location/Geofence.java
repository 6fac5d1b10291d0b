// Stand-in for Google Play services location's Geofence (play-services-location): a circular region
// with its request id, the transitions it reports and its expiry. GeofencingClient watches it.
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    int GEOFENCE_TRANSITION_DWELL = 4;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    /** Elapsed-realtime millis at which the fence expires, or NEVER_EXPIRE. */
    long getExpirationTime();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;
        /**
         * Defaults to never expiring, unlike Play services, whose build() throws when no
         * expiration duration was set.
         */
        private long expirationDuration = NEVER_EXPIRE;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long durationMillis) {
            this.expirationDuration = durationMillis;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        public Geofence build() {
            if (requestId == null) {
                throw new IllegalArgumentException("A geofence needs a request id");
            }
            if (transitionTypes == 0) {
                throw new IllegalArgumentException("A geofence needs its transition types");
            }
            if (radius <= 0f) {
                throw new IllegalArgumentException("A geofence needs a radius");
            }
            long expiration = expirationDuration < 0 ? NEVER_EXPIRE
                    : android.os.SystemClock.elapsedRealtime() + expirationDuration;
            return new ParcelableGeofence(requestId, latitude, longitude, radius, transitionTypes, expiration);
        }
    }
}
