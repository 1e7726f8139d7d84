// Stand-in for Google Play services' location settings request and its builder (obfuscated
// names h1.e_2 and e_2.a_2, not served by any reachable registry).
package h1;

import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

/** The location requests a settings check is about. */
public class e_2 {
    final List<LocationRequest> requests;

    e_2(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class a_2 {
        private final List<LocationRequest> requests = new ArrayList<LocationRequest>();

        /** Adds a request. */
        public a_2 a(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** Builds the settings request. */
        public e_2 b() {
            return new e_2(new ArrayList<LocationRequest>(requests));
        }
    }
}
