// Stand-in for the app's obfuscated fork of okdownload (com.liulishuo.okdownload), whose fork-only
// members (connection factory with engine type and speed limit, connect info) no registry serves.
package am_okdownload;

import am_okdownload.core.a.b_2;
import am_okdownload.core.c.a_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The download engine: j() is the instance, a() its dispatcher, c() its breakpoint store.
 */
public class d {
    private static final d INSTANCE = new d();
    private final Dispatcher dispatcher = new Dispatcher();
    private final Store store = new Store();

    public static d j() {
        return INSTANCE;
    }

    public Dispatcher a() {
        return dispatcher;
    }

    public Store c() {
        return store;
    }

    /**
     * Breakpoint infos by task id.
     */
    public static class Store {
        private final Map<Integer, b_2> infos = new ConcurrentHashMap<>();

        public void b(int id) {
            infos.remove(id);
        }
    }

    /**
     * Runs tasks on a pool; a(task) enqueues, b(task) tells whether it is running.
     */
    public static class Dispatcher {
        private final ExecutorService executor = Executors.newFixedThreadPool(3);
        private final Map<Integer, c> running = new ConcurrentHashMap<>();

        public void a(final c task) {
            if (running.putIfAbsent(task.i(), task) != null) {
                task.listener.a(task, am_okdownload.core.b.a_2.SAME_TASK_BUSY, null);
                return;
            }
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        execute(task);
                    } finally {
                        running.remove(task.i());
                    }
                }
            });
        }

        public boolean b(c task) {
            return running.containsKey(task.i());
        }

        private void execute(c task) {
            a listener = task.listener;
            listener.a(task);
            a_2 connection = null;
            try {
                connection = task.connectionFactory.a(task.o(), task.engineType, task.supportSpeedLimit, new am_okdownload.core.c.c());
                Map<String, List<String>> requestHeaders = connection.c();
                listener.a(task, requestHeaders);
                a_2.a_3 connected = connection.a();
                int code = connected.d();
                Map<String, List<String>> responseHeaders = connected.f();
                task.b().b.add(task.o());
                String location = connected.g();
                if (location != null) {
                    task.b().b.add(location);
                }
                listener.a(task, code, fileName(connected.b("Content-Disposition")), responseHeaders);
                if (code < 200 || code > 299) {
                    throw new am_okdownload.core.f.e("Response code is " + code);
                }
                long length = contentLength(connected.b("Content-Length"));
                b_2 info = new b_2(length);
                task.info = info;
                INSTANCE.store.infos.put(task.i(), info);
                listener.a(task, info, am_okdownload.core.b.b_2.INFO_DIRTY);
                listener.a(task, 0, requestHeaders);
                listener.a(task, 0, code, responseHeaders);
                listener.a(task, 0, length);
                File file = task.s();
                File parent = file.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new am_okdownload.core.f.f("cannot create " + parent);
                }
                byte[] buffer = new byte[8192];
                try (InputStream in = connected.e(); OutputStream out = new FileOutputStream(file)) {
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (task.c() >= 0) {
                            listener.a(task, am_okdownload.core.b.a_2.CANCELED, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        info.a(n);
                        listener.b(task, 0, n);
                    }
                }
                listener.c(task, 0, length);
                listener.a(task, am_okdownload.core.b.a_2.COMPLETED, null);
            } catch (IOException e) {
                listener.a(task, task.c() >= 0 ? am_okdownload.core.b.a_2.CANCELED : am_okdownload.core.b.a_2.ERROR, e);
            } finally {
                if (connection != null) {
                    connection.b();
                }
            }
        }

        private static long contentLength(String value) {
            try {
                return value != null ? Long.parseLong(value.trim()) : -1;
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        private static final Pattern FILENAME = Pattern.compile("filename=\"?([^\";]+)\"?");

        private static String fileName(String disposition) {
            if (disposition == null) {
                return null;
            }
            Matcher m = FILENAME.matcher(disposition);
            if (!m.find()) {
                return null;
            }
            try {
                return URLDecoder.decode(m.group(1), "UTF-8");
            } catch (Exception e) {
                return m.group(1);
            }
        }
    }
}
