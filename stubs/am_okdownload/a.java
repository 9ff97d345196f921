// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload;

import am_okdownload.core.a.b_2;

import java.util.List;
import java.util.Map;

/**
 * Download listener: taskStart, connectTrialStart/End, downloadFromBeginning/Breakpoint,
 * connectStart/End, fetchStart/Progress/End and taskEnd.
 */
public interface a {
    void a(c task);

    void a(c task, Map<String, List<String>> requestHeaders);

    void a(c task, int responseCode, String fileName, Map<String, List<String>> responseHeaders);

    void a(c task, b_2 info, am_okdownload.core.b.b_2 cause);

    void a(c task, b_2 info);

    void a(c task, int blockIndex, Map<String, List<String>> requestHeaders);

    void a(c task, int blockIndex, int responseCode, Map<String, List<String>> responseHeaders);

    void a(c task, int blockIndex, long contentLength);

    void b(c task, int blockIndex, long increaseBytes);

    void c(c task, int blockIndex, long contentLength);

    void a(c task, am_okdownload.core.b.a_2 cause, Exception realCause);
}
