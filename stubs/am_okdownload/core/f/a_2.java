// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.f;

import java.io.IOException;

/**
 * Thrown when the download was refused for security reasons.
 */
public class a_2 extends IOException {
    public a_2(String message) {
        super(message);
    }
}
