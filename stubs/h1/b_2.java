// Stand-in for Google Play services' location callback (obfuscated name h1.b_2, not served by
// any reachable registry). Subclassed by the app; the stand-in client h1.a_2 calls b(..).
package h1;

import android.location.LocationListener;

import com.google.android.gms.location.LocationResult;

/** Receives location results; b does nothing here, subclasses add their work. */
public class b_2 {
    /** The LocationManager listener this callback is registered through, or null; kept by a_2. */
    LocationListener listener;

    public void b(LocationResult result) {
    }
}
