// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.f;

import java.io.IOException;

/**
 * Thrown when the task was interrupted.
 */
public class d extends IOException {
    public d(String message) {
        super(message);
    }
}
