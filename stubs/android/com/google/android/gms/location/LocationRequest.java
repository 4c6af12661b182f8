// Stand-in for Google Play services' fused location (not served here): how often and how exactly
// location updates are wanted.
package com.google.android.gms.location;

public final class LocationRequest {
    final int priority;
    final long intervalMillis;
    final float minDistanceMeters;

    private LocationRequest(int priority, long intervalMillis, float minDistanceMeters) {
        this.priority = priority;
        this.intervalMillis = intervalMillis;
        this.minDistanceMeters = minDistanceMeters;
    }

    /**
     * Keeps a negative interval or distance; Play services' builder throws
     * IllegalArgumentException for either.
     */
    public static final class Builder {
        private final int priority;
        private final long intervalMillis;
        private float minDistanceMeters;

        public Builder(int priority, long intervalMillis) {
            this.priority = priority;
            this.intervalMillis = intervalMillis;
        }

        public Builder setMinUpdateDistanceMeters(float meters) {
            minDistanceMeters = meters;
            return this;
        }

        public LocationRequest build() {
            return new LocationRequest(priority, intervalMillis, minDistanceMeters);
        }
    }
}
