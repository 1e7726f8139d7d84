// Stand-in for Google Play services' fused location client (obfuscated name h1.a_2, not served
// by any reachable registry). Hands on to android.location.LocationManager.
package h1;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import n1.g_2;

/** Requests and removes location updates for h1.b_2 callbacks. */
public class a_2 {
    private final LocationManager locationManager;

    a_2(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests updates at the request's interval and smallest displacement; each fix reaches
     * callback.b as a LocationResult on the given looper (the main looper when null). A callback
     * registered before is registered anew. The task fails with the exception LocationManager
     * throws, such as a SecurityException without the location permission.
     */
    @SuppressLint("MissingPermission")
    public g_2<Void> p(LocationRequest request, final b_2 callback, Looper looper) {
        try {
            if (callback.listener != null) {
                locationManager.removeUpdates(callback.listener);
                callback.listener = null;
            }
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.b(new LocationResult(location));
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
            // One LocationManager provider serves the request, where the fused client combines
            // sources.
            locationManager.requestLocationUpdates(provider(request), request.getInterval(),
                    request.getSmallestDisplacement(), listener,
                    looper != null ? looper : Looper.getMainLooper());
            callback.listener = listener;
            return new g_2<Void>(null, null);
        } catch (RuntimeException e) {
            return new g_2<Void>(null, e);
        }
    }

    /** Removes the callback's updates; succeeds also when it had none. */
    public g_2<Void> o(b_2 callback) {
        if (callback.listener != null) {
            locationManager.removeUpdates(callback.listener);
            callback.listener = null;
        }
        return new g_2<Void>(null, null);
    }

    /**
     * High accuracy prefers GPS, anything else the network; the other one is taken only when it is
     * enabled and the preferred one is not.
     */
    private String provider(LocationRequest request) {
        boolean highAccuracy = request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY;
        String preferred = highAccuracy ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String other = highAccuracy ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (!locationManager.isProviderEnabled(preferred) && locationManager.isProviderEnabled(other)) {
            return other;
        }
        return preferred;
    }
}
