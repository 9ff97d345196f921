/*
 * Holds one package (dex, odex and native library paths) and builds its class loader lazily. The
 * first getClassLoader or preload call runs load under the instance lock. In a render process the
 * dex is appended to the app's own loader; otherwise SoLibInstaller creates a separate loader and
 * a background task preloads the classes that config lists for the current core version,
 * optionally on several threads. A failed load is logged and leaves classLoader null, so the next
 * call tries again. getPackageInfo parses the same dex path as an archive and points its source
 * and native library dirs at these paths.
 */
package meco.core.pkg;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.a.a.b.c;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import meco.core.MecoCoreManager;
import meco.core.MecoDependencies;
import meco.core.ThreadHelper;
import meco.core.support.ExceptionReporter;
import meco.core.util.SoLibInstaller;
import meco.logger.MLog;
import meco.statistic.ReportMgr;

import org.json.JSONObject;

public abstract class MecoPackage {
    private static final String PRELOAD_CLASS_MAP = "preload_class_map";
    private static final String TAG = "Meco.MecoPackage";
    private Context context;
    private String dexPath;
    private String jniLibsPath;
    private String odexPath;
    /**
     * Written only inside load under the instance lock. It is volatile so that reads outside that
     * lock, in getClassLoader and in the background preload task, see the published loader.
     */
    private volatile ClassLoader classLoader;
    /**
     * Cached after the first successful getPackageInfo. It is reset to null after a failed parse,
     * so the next call parses again.
     */
    private PackageInfo packageInfo;

    public MecoPackage(Context context, String dexPath, String odexPath, String jniLibsPath) {
        this.context = context;
        this.dexPath = dexPath;
        this.jniLibsPath = jniLibsPath;
        this.odexPath = odexPath;
    }

    /**
     * Returns at once once a loader exists. Both load and ensureLoad synchronize on this instance,
     * so concurrent first callers produce a single loader.
     */
    protected synchronized void load() {
        if (classLoader != null) {
            return;
        }

        MLog.i(TAG, "load: begin");

        long start = SystemClock.elapsedRealtime();
        try {
            if (MecoCoreManager.isRenderProcess(context)) {
                MLog.i(TAG, "load: in render process");
                ClassLoader appLoader = context.getClassLoader();
                // classLoader is set only after the path is appended, so if appending the path
                // throws, it stays null and a later call runs load() again.
                DexPathHelper.addDexPath(appLoader, dexPath, odexPath);
                classLoader = appLoader;
            } else {
                MLog.i(TAG, "load: in browser process");
                // In a browser process the package gets its own loader built from the dex, odex
                // and native library paths.
                classLoader = SoLibInstaller.createClassLoader(context, dexPath, odexPath, jniLibsPath);
                // Preloading runs off the calling thread with zero delay. The lambda reads the
                // field when it runs, and by then the field holds the loader assigned just above.
                ThreadHelper.postBackground(() -> {
                    preloadClass(classLoader);
                }, "MecoPackage#preloadClass", 0L);
            }
        } catch (Throwable t) {
            // Throwable is caught, so getClassLoader callers receive null instead of an exception.
            // The throwable is passed to reporter.a only if a reporter exists and its string for
            // that key parses as true; parseBoolean yields false for anything other than "true",
            // ignoring case.
            MLog.e(TAG, "load: create classLoader failed", t);
            com.android.a.a.a.a_2 reporter = ExceptionReporter.get();
            if (reporter != null && Boolean.parseBoolean(reporter.b("ab_throw_meco_create_classloader_failed", "false"))) {
                reporter.a(t);
            }
        }

        // The elapsed milliseconds are logged whether or not loading succeeded.
        MLog.i(TAG, "createClassLoader cost: " + (SystemClock.elapsedRealtime() - start));
    }

    public void preload() {
        ensureLoad();
    }

    public ClassLoader getClassLoader() {
        ensureLoad();
        return classLoader;
    }
    /**
     * dexPath is parsed as an archive with activities, services, providers, receivers and
     * meta-data. A null result or a missing applicationInfo throws RuntimeException.
     */
    public PackageInfo getPackageInfo() {
        if (packageInfo != null) {
            return packageInfo;
        }
        packageInfo = context.getPackageManager().getPackageArchiveInfo(dexPath, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS | PackageManager.GET_RECEIVERS | PackageManager.GET_META_DATA);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            packageInfo = null;
            throw new RuntimeException("get PackageInfo from apk fail");
        }
        // Points the parsed application info at this package's own files, so anything resolving
        // its code or native libraries uses dexPath and jniLibsPath.
        packageInfo.applicationInfo.sourceDir = dexPath;
        packageInfo.applicationInfo.publicSourceDir = dexPath;
        packageInfo.applicationInfo.nativeLibraryDir = jniLibsPath;
        return packageInfo;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The unlocked-looking check runs under this instance's lock. load re-acquires the same lock,
     * which is reentrant, and checks again.
     */
    private synchronized void ensureLoad() {
        if (classLoader == null) {
            load();
        }
    }

    /**
     * Any failure, including bad JSON or a non-numeric concurrency setting, is caught at the end
     * and only logged, so no timing is reported for that run.
     */
    private void preloadClass(ClassLoader classLoader) {
        try {
            MecoDependencies config = MecoCoreManager.getInstance().getDependencies();
            if (config == null) {
                return;
            }
            String preloadMap = config.getConfigProvider().a(PRELOAD_CLASS_MAP, "");
            if (TextUtils.isEmpty(preloadMap)) {
                return;
            }
            // The config value is a JSON object keyed by core version, each value a
            // comma-separated class list. For example, {"X":"a.B,c.D"} with core version X yields
            // two names. A version with no key gets an empty string from optString, and nothing is
            // preloaded.
            JSONObject jsonObject = new JSONObject(preloadMap);
            String preloadClassStr =
                    jsonObject.optString(MecoCoreManager.getInstance().getCoreVersion());
            if (TextUtils.isEmpty(preloadClassStr)) {
                return;
            }
            String[] classArray = preloadClassStr.split(",");
            MLog.i(TAG, "preload class count : %d", classArray.length);
            long start = System.currentTimeMillis();
            if (classArray.length > 0) {
                // The thread count is the configured number capped at half the processor count.
                // For example, a setting of 6 on 8 cores gives min(6, 4) = 4. The default of 0, or
                // any result of 1 or less, takes the sequential loop.
                int preloadConcurrencyCount =
                        Math.min(
                                Integer.parseInt(
                                        config.getConfigProvider().b("ab_meco_preload_concurrent_num", "0")),
                                Runtime.getRuntime().availableProcessors() >>> 1);
                if (preloadConcurrencyCount > 1) {
                    AtomicInteger index = new AtomicInteger(0);
                    c threadPool = config.getHostDelegate().b();
                    // Worker threads share one index so every class is loaded exactly once
                    Runnable preloadTask =
                            () -> {
                                int next;
                                while ((next = index.getAndIncrement()) < classArray.length) {
                                    try {
                                        // A name that fails to load is logged and skipped, and the
                                        // loop goes on taking indices.
                                        classLoader.loadClass(classArray[next]);
                                    } catch (Throwable e) {
                                        MLog.w(TAG, "preloadClass, preload %s failed", classArray[next]);
                                    }
                                }
                            };
                    // preloadTask is handed to threadPool count-minus-one times and then also run
                    // on this thread. With a count of 4, that is 3 hand-offs plus this thread.
                    for (int i = 0; i < preloadConcurrencyCount - 1; i++) {
                        threadPool.b(preloadTask::run, "Uno#MecoPreloadClass", 0L);
                    }
                    // This thread's run returns once the shared index passes the end, while tasks
                    // handed off may still be loading their last names.
                    preloadTask.run();
                } else {
                    for (String preloadClass : classArray) {
                        try {
                            classLoader.loadClass(preloadClass);
                        } catch (Throwable e) {
                            MLog.w(TAG, "preloadClass, preload %s failed", preloadClass);
                        }
                    }
                }
            }
            Map<String, String> tagMap = new HashMap();
            tagMap.put("meco_version", String.valueOf(MecoCoreManager.getInstance().getCoreVersion()));

            Map<String, Long> longMap = new HashMap();
            // preload_time is wall-clock milliseconds from just before loading to this point. It
            // is reported with the core version as a tag.
            longMap.put("preload_time", System.currentTimeMillis() - start);
            ReportMgr.getInstance()
                    .getReporter()
                    .reportPMM(
                            90960,
                            tagMap,
                            null,
                            longMap);
        } catch (Throwable t) {
            MLog.e(TAG, "preloadClass, t:", t);
        }
    }
}
