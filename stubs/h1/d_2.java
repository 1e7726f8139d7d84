// Stand-in for Google Play services' location entry point (obfuscated name h1.d_2, not served
// by any reachable registry): hands out the stand-in clients.
package h1;

import android.app.Activity;
import android.content.Context;

public class d_2 {
    /** A location client; each call gives a new one. */
    public static a_2 a(Context context) {
        return new a_2(context);
    }

    /** A settings client. */
    public static i_2 b(Activity activity) {
        return new i_2(activity);
    }
}
