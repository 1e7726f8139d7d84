// Stand-in for Google Play services' task success listener (obfuscated name n1.e_2, not served
// by any reachable registry).
package n1;

public interface e_2<T> {
    void a(T result);
}
