// Stand-in for a library's XML text escaping (obfuscated name p0.d_2, not served by any reachable
// registry); hands on to the framework's TextUtils.htmlEncode.
package p0;

import android.text.TextUtils;

public class d_2 {
    /** The text with &lt; &gt; &amp; ' and " escaped for XML. */
    public static String a(String text) {
        return TextUtils.htmlEncode(text);
    }
}
