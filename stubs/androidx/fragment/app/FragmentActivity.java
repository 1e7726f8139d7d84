// Stand-in for androidx.fragment's FragmentActivity (not served by any reachable registry): the
// app uses none of its fragment support, so it is a plain Activity.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
