// Stand-in for Google Play services' availability check (not served by any reachable registry):
// answers from whether the Play services package is installed.
package playservices;

import android.content.Context;
import android.content.pm.PackageManager;

public class PlayServicesChecker {
    private static final PlayServicesChecker instance = new PlayServicesChecker();

    public static PlayServicesChecker getInstance() {
        return instance;
    }

    /** 0 when com.google.android.gms is installed, otherwise 1 (service missing). */
    public int getAvailabilityStatus(Context context) {
        // Unlike Play services, never reports outdated or disabled.
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
