// Stand-in for Google Play services' API exception (obfuscated name t0.b_2, not served by any
// reachable registry): an exception carrying a status code.
package t0;

public class b_2 extends Exception {
    private final int status;

    public b_2(int status) {
        super("status " + status);
        this.status = status;
    }

    /** The status code. */
    public int b() {
        return status;
    }
}
