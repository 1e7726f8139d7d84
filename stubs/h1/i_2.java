// Stand-in for Google Play services' location settings client (obfuscated name h1.i_2, not
// served by any reachable registry). Answers from android.location.LocationManager.
package h1;

import android.content.Context;
import android.location.LocationManager;

import n1.g_2;

public class i_2 {
    private final LocationManager locationManager;

    i_2(Context context) {
        locationManager = (LocationManager) context.getApplicationContext()
                .getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Succeeds with an f_2 when the GPS or the network provider is enabled; otherwise fails with
     * the resolvable status 6 (t0.i_2), which opens the system location settings.
     */
    public g_2<f_2> o(e_2 request) {
        // The request is ignored here; Play services checks the settings against its requests.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return new g_2<f_2>(new f_2(), null);
        }
        return new g_2<f_2>(null, new t0.i_2(6));
    }
}
