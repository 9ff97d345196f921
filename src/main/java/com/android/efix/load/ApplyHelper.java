package com.android.efix.load;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixLog;
import com.android.efix.IEfixInfo;
import com.android.efix.PatchClassInfo;
import com.android.efix.PatchInvoker;
import com.android.efix.PatchRunningInfo;
import com.valdanor.pinduoduo.env.AppEnv;

import java.lang.reflect.Field;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Resolves patch dispatchers by method id from the bit set and class map that IEfixInfo supplies.
 * A dispatcher is either written into a static PatchInvoker field of the source class, or
 * registered in dispatchMap when the instrument-opt file exists.
 */
public class ApplyHelper {
    private static volatile ApplyHelper instance;
    private final Map<Integer, PatchClassInfo> classInfoMap;
    private final ClassLoader classLoader;
    private volatile PatchInvoker firstDispatch;
    private final BitSet methodIdBits;
    private final Map<String, PatchInvoker> dispatchMap = new ConcurrentHashMap();
    private final int patchClassCount;

    ClassLoader getClassLoader() {
        return this.classLoader;
    }

    BitSet getMethodIdBits() {
        return this.methodIdBits;
    }

    static void setInstance(ApplyHelper applyHelper) {
        instance = applyHelper;
    }

    /**
     * init() must run before the getters are read. Anything it throws propagates to create().
     */
    ApplyHelper(IEfixInfo iEfixInfo, ClassLoader classLoader) {
        iEfixInfo.init();
        this.methodIdBits = iEfixInfo.getMethodIdBitSet();
        this.classInfoMap = iEfixInfo.getClassInfoMap();
        this.patchClassCount = iEfixInfo.getPatchClassCount();
        this.classLoader = classLoader;
    }

    /**
     * Returns null instead of throwing, and reports the failure without sampling.
     */
    static ApplyHelper create(IEfixInfo iEfixInfo, ClassLoader classLoader) {
        try {
            return new ApplyHelper(iEfixInfo, classLoader);
        } catch (Throwable th) {
            EfixReporter.reportEventNoSample("new_applyHelper_exception");
            EfixLog.logInfoFormat("EfixApplyHelper", "newInstance exception %s.", Log.getStackTraceString(th));
            return null;
        }
    }

    /**
     * Returns the new PatchInvoker on success and a String describing the failure otherwise;
     * lazyApply tells them apart with instanceof. The source name str is trimmed before loading,
     * but the dispatch name str2 is not.
     */
    private Object applyPatch(String str, String str2) {
        EfixLog.logInfoFormat("EfixApplyHelper", "apply: %s, %s.", str, str2);
        try {
            try {
                Class loadClass = this.classLoader.loadClass(str.trim());
                Field[] declaredFields = loadClass.getDeclaredFields();
                int i = 0;
                EfixLog.logInfoFormat("EfixApplyHelper", "source cls: %s, fields size: %s.", loadClass, Integer.valueOf(declaredFields.length));
                int length = declaredFields.length;
                Field field = null;
                // Look for the static PatchInvoker field declared directly on the source class
                while (i < length) {
                    Field field2 = declaredFields[i];
                    // Matching by canonical name means a PatchInvoker type from another class
                    // loader still matches. Only the first such field is used.
                    if (TextUtils.equals(field2.getType().getCanonicalName(), PatchInvoker.class.getCanonicalName()) && TextUtils.equals(field2.getDeclaringClass().getCanonicalName(), loadClass.getCanonicalName())) {
                        EfixLog.logInfo("EfixApplyHelper", "found efixTag");
                        field = field2;
                        break;
                    }
                    i++;
                }
                if (field == null) {
                    EfixLog.logErrorFormat("EfixApplyHelper", "not found efixTag, source cls: %s.", loadClass);
                    reportApplyEventNoSample("not_found_efixTag", str2, 0);
                    return String.format("%s not found efixTag", new Object[]{str.trim()});
                }
                try {
                    // The dispatch class needs an accessible no-arg constructor. Any failure from
                    // here on, including ClassNotFoundException for str2, lands in the catch
                    // below.
                    Object newInstance = this.classLoader.loadClass(str2).newInstance();
                    // With the opt file present, the dispatcher goes only into dispatchMap, which
                    // getCachedDispatch reads. Otherwise it is written to the static field, so the
                    // target object is null.
                    if (AbConfig.isInstrumentOptFileExists()) {
                        this.dispatchMap.put(str2, (PatchInvoker) newInstance);
                    } else {
                        field.setAccessible(true);
                        field.set(null, newInstance);
                    }
                    EfixLog.logInfo("EfixApplyHelper", "set efixTag suc.");
                    return newInstance;
                } catch (Throwable th) {
                    EfixLog.logErrorFormat("EfixApplyHelper", "set efixTag exception, %s, %s", th.getMessage(), Log.getStackTraceString(th));
                    reportApplyEventNoSample("set_efixTag_fail", str2, 0);
                    return String.format("%s set efixTag fail: %s", new Object[]{str.trim(), th.getMessage()});
                }
            } catch (ClassNotFoundException e) {
                EfixLog.logErrorFormat("EfixApplyHelper", "load source class failed, %s, %s", str, e.getMessage());
                return String.format("%s ClassNotFoundException", new Object[]{str.trim()});
            }
        } catch (Throwable th2) {
            EfixLog.logErrorFormat("EfixApplyHelper", "parse source class and dispatch class exception, %s", Log.getStackTraceString(th2));
            return String.format("%s apply fail %s", new Object[]{str.trim(), th2.getMessage()});
        }
    }

    /**
     * Returns null rather than false when no instance is set, so callers can tell "not set up"
     * from "not patched".
     */
    public static Boolean hasPatch(int i) {
        ApplyHelper applyHelper = instance;
        return applyHelper != null ? Boolean.valueOf(applyHelper.methodIdBits.get(i)) : null;
    }

    /**
     * No caching here: every call runs lazyApply, which loads and instantiates the dispatch class
     * again.
     */
    public static PatchInvoker getDispatch(int i) {
        if (instance != null) {
            return instance.lazyApply(i);
        }
        return null;
    }

    public int getPatchClassCount() {
        return this.patchClassCount;
    }

    /**
     * Reads instance once, so a concurrent setInstance cannot change it mid-call. Returns null
     * until applyPatch has put this dispatch class into dispatchMap.
     */
    public static PatchInvoker getCachedDispatch(int i) {
        ApplyHelper applyHelper = instance;
        if (applyHelper == null) {
            return null;
        }
        if (!applyHelper.methodIdBits.get(i)) {
            return null;
        }
        int patchClassCount = applyHelper.getPatchClassCount();
        PatchInvoker patchInvoker;
        // With a single patch class every method shares one dispatcher, so it is cached
        if (patchClassCount == 1) {
            patchInvoker = applyHelper.firstDispatch;
            if (patchInvoker != null) {
                return patchInvoker;
            }
        }
        PatchClassInfo patchClassInfo = applyHelper.classInfoMap.get(Integer.valueOf(i));
        if (patchClassInfo == null) {
            return null;
        }
        patchInvoker = applyHelper.dispatchMap.get(patchClassInfo.dispatchClassName);
        if (patchInvoker == null) {
            return null;
        }
        // Remembers the first dispatcher found, so later single-class lookups skip both maps.
        if (patchClassCount == 1 && applyHelper.firstDispatch == null) {
            applyHelper.firstDispatch = patchInvoker;
        }
        return patchInvoker;
    }

    /**
     * Returns null for an unpatched id or a missing or blank class name. On apply failure it
     * throws when AppBuildConfig.enabled is false or AppEnv.isSupportEnabled() is true; otherwise
     * it returns null.
     */
    private PatchInvoker lazyApply(int i) {
        if (!this.methodIdBits.get(i)) {
            return null;
        }
        // The measured cost covers the map lookup and the whole apply.
        long elapsedRealtime = SystemClock.elapsedRealtime();
        PatchClassInfo patchClassInfo = this.classInfoMap.get(Integer.valueOf(i));
        if (patchClassInfo == null) {
            return null;
        }
        String str = patchClassInfo.patchClassName;
        String str2 = patchClassInfo.dispatchClassName;
        EfixLog.logInfoFormat("EfixApplyHelper", "verify ok, methodId: %s, %s, %s.", Integer.valueOf(i), str, str2);
        if (TextUtils.isEmpty(str) || TextUtils.isEmpty(str2)) {
            return null;
        }
        Object applyPatch = applyPatch(str, str2);
        if (applyPatch instanceof PatchInvoker) {
            reportApplyEvent("lazy_apply_suc", str2, SystemClock.elapsedRealtime() - elapsedRealtime);
            return (PatchInvoker) applyPatch;
        }
        reportApplyEvent("lazy_apply_failed", str2, SystemClock.elapsedRealtime() - elapsedRealtime);
        if (!AppBuildConfig.enabled || AppEnv.isSupportEnabled()) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("detected efix apply failed, errMsg: ");
            stringBuilder.append(applyPatch);
            throw new RuntimeException(stringBuilder.toString());
        }
        return null;
    }

    private void reportApplyEvent(String str, String str2, long j) {
        Map hashMap = new HashMap();
        hashMap.put("dispatch_class", str2);
        hashMap.put("page_name", EfixUtils.getPageName());
        Map hashMap2 = new HashMap();
        hashMap2.put("cost_time", Long.valueOf(j));
        hashMap2.put("process_duration", Long.valueOf(EfixUtils.getProcessUptime()));
        // Once PatchRunningInfo.IS_PDD_INIT is set, the event goes through EfixUtils'
        // once-per-process 200-in-1000 sample. Before that it goes through EfixReporter, which
        // sends only if its own sample() hit.
        if (PatchRunningInfo.IS_PDD_INIT) {
            EfixUtils.reportEventSampled(str, PatchRunningInfo.LOAD_PATCH_VERSION, hashMap, hashMap2);
        } else {
            EfixReporter.reportEventMaps(str, hashMap, hashMap2);
        }
    }

    /**
     * Sent regardless of sampling, with j as cost_time; callers here pass 0.
     */
    private void reportApplyEventNoSample(String str, String str2, long j) {
        EfixReporter.reportEventNoSampleTagged(str, "dispatch_class", str2, j);
    }
}
