// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.f;

import java.io.IOException;

/**
 * Thrown when the breakpoint could not be resumed.
 */
public class g extends IOException {
    public g(String message) {
        super(message);
    }
}
