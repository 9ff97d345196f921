// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload;

import java.util.ArrayList;
import java.util.List;

/**
 * The URLs a task's request went to, the requested one first and the final one last.
 */
public class b {
    public final List<String> b = new ArrayList<>();
}
