// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload.core.f;

import java.io.IOException;

/**
 * Thrown when the server answered with a status the download cannot use.
 */
public class e extends IOException {
    public e(String message) {
        super(message);
    }
}
