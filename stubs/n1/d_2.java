// Stand-in for Google Play services' task failure listener (obfuscated name n1.d_2, not served
// by any reachable registry).
package n1;

public interface d_2 {
    void a(Exception e);
}
