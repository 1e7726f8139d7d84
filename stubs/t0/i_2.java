// Stand-in for Google Play services' resolvable API exception (obfuscated name t0.i_2, not served
// by any reachable registry). Resolving opens the system location settings screen.
package t0;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class i_2 extends b_2 {
    public i_2(int status) {
        super(status);
    }

    /**
     * Starts the system location settings screen for a result under requestCode; throws
     * SendIntentException when no activity can show it.
     */
    public void c(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        try {
            // Play services sends the exception's resolution intent instead.
            activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
        } catch (ActivityNotFoundException e) {
            throw new IntentSender.SendIntentException(e);
        }
    }
}
