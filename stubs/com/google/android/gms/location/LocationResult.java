// Stand-in for Google Play services' LocationResult (not served by any reachable registry):
// carries the fix the stand-in client got from LocationManager.
package com.google.android.gms.location;

import android.location.Location;

/** One delivery of location updates to an h1.b_2 callback. */
public class LocationResult {
    private final Location location;

    public LocationResult(Location location) {
        this.location = location;
    }

    public Location getLastLocation() {
        return location;
    }
}
