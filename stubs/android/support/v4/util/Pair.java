// Stand-in for the support library's Pair (com.android.support:support-compat), which no
// registry reachable here serves: only the members that DnsManager uses.
package android.support.v4.util;

/**
 * equals compares identity here; the support library's Pair compares contents.
 */
public class Pair<F, S> {

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
