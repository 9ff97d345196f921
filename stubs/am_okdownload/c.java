// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload;

import am_okdownload.core.a.b_2;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One download: a URL into a file, run by d.j().a() with the listener it was built with.
 * Accessors: i() id, o() url, s() target file, j() file name, e() business tag, d() iris
 * priority, H() queue priority, c() why it was cancelled (-1 while not), D() breakpoint info,
 * b() the URLs the request went through.
 */
public class c {
    private static final AtomicInteger nextId = new AtomicInteger(0);

    private final int id = nextId.incrementAndGet();
    private final String url;
    private final File parentFile;
    private final String fileName;
    private final String business;
    private final int irisPriority;
    private final int priority;
    final int engineType;
    final boolean supportSpeedLimit;
    final am_okdownload.core.c.a_2.b_2 connectionFactory;
    final a listener;
    private final b redirects = new b();
    private volatile int cancelReason = -1;
    volatile b_2 info;

    public c(String url, File parentFile, String fileName, String business, int irisPriority, int priority,
             int engineType, boolean supportSpeedLimit, am_okdownload.core.c.a_2.b_2 connectionFactory, a listener) {
        this.url = url;
        this.parentFile = parentFile;
        this.fileName = fileName;
        this.business = business;
        this.irisPriority = irisPriority;
        this.priority = priority;
        this.engineType = engineType;
        this.supportSpeedLimit = supportSpeedLimit;
        this.connectionFactory = connectionFactory;
        this.listener = listener;
    }

    public int i() {
        return id;
    }

    public String o() {
        return url;
    }

    public File s() {
        return new File(parentFile, fileName);
    }

    public String j() {
        return fileName;
    }

    public String e() {
        return business;
    }

    public int d() {
        return irisPriority;
    }

    public int H() {
        return priority;
    }

    public int c() {
        return cancelReason;
    }

    public b_2 D() {
        return info;
    }

    public b b() {
        return redirects;
    }

    /**
     * Stops the task; the reason is what c() reports afterwards.
     */
    public void a(int reason) {
        cancelReason = reason;
    }
}
