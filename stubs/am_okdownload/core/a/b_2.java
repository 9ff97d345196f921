// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.a;

/**
 * Breakpoint info of a task: bytes written so far and the total length (-1 when unknown).
 */
public class b_2 {
    private volatile long offset;
    private final long totalLength;

    public b_2(long totalLength) {
        this.totalLength = totalLength;
    }

    public long f() {
        return offset;
    }

    public long g() {
        return totalLength;
    }

    public void a(long increase) {
        offset += increase;
    }
}
