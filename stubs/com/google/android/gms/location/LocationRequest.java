// Stand-in for Google Play services' LocationRequest (not served by any reachable registry):
// only the members the app calls, under the names it uses, plus what the stand-in client reads.
package com.google.android.gms.location;

/** What location updates are wanted: priority, interval and smallest displacement. */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority;
    private long interval;
    private long fastestInterval;
    private float smallestDisplacement;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    /** Sets the priority. */
    public LocationRequest f(int priority) {
        this.priority = priority;
        return this;
    }

    /** Sets the update interval in milliseconds. */
    public LocationRequest e(long interval) {
        this.interval = interval;
        return this;
    }

    /** Sets the fastest interval in milliseconds; kept, but LocationManager has no use for it. */
    public LocationRequest d(long fastestInterval) {
        this.fastestInterval = fastestInterval;
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        this.smallestDisplacement = meters;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public long getInterval() {
        return interval;
    }

    public float getSmallestDisplacement() {
        return smallestDisplacement;
    }
}
