// Stand-in for Google Play services' location settings response (obfuscated name h1.f_2, not
// served by any reachable registry). A successful settings check gives one; it carries nothing.
package h1;

public class f_2 {
}
