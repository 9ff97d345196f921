/*
 * Resolves, per method id, the PatchInvoker that runs in place of the original method, and loads
 * patch and dispatch classes on demand. The constructor copies a method-id bit set, a
 * method-id-to-class map and a patch class count out of an IEfixInfo, and setInstance publishes
 * the one helper that the static lookups read. getDispatch goes through lazyApply, which checks
 * the bit set and the map and then calls applyPatch. applyPatch loads the source class and creates
 * the dispatch object, then either registers it in dispatchMap or writes it into the source
 * class's PatchInvoker field. getCachedDispatch only reads what dispatchMap already holds and
 * never loads a class.
 */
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

public class ApplyHelper {
    /**
     * Read by every static lookup; while it is null, hasPatch, getDispatch and getCachedDispatch
     * all return null.
     */
    private static volatile ApplyHelper instance;
    /**
     * Keyed by method id; gives the patch (source) class name and the dispatch class name for that
     * method.
     */
    private final Map<Integer, PatchClassInfo> classInfoMap;
    private final ClassLoader classLoader;
    /**
     * Used only when patchClassCount is 1; getCachedDispatch fills it on its first hit in
     * dispatchMap, and volatile lets other threads see the write.
     */
    private volatile PatchInvoker firstDispatch;
    /**
     * Bit i is set when method id i has a patch; hasPatch, getCachedDispatch and lazyApply check
     * it before anything else.
     */
    private final BitSet methodIdBits;
    /**
     * Keyed by dispatch class name and written only by applyPatch, and only while the
     * instrument-opt file exists; otherwise getCachedDispatch finds nothing here.
     */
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

    ApplyHelper(IEfixInfo iEfixInfo, ClassLoader classLoader) {
        // Any Throwable from init or the getters leaves the constructor; create turns it into a
        // null result.
        iEfixInfo.init();
        this.methodIdBits = iEfixInfo.getMethodIdBitSet();
        this.classInfoMap = iEfixInfo.getClassInfoMap();
        this.patchClassCount = iEfixInfo.getPatchClassCount();
        this.classLoader = classLoader;
    }

    /**
     * Returns null instead of throwing, after a no-sample report and a log with the stack trace,
     * so callers must handle null.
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
     * lazyApply tells them apart with instanceof. The source class name is trimmed before loading,
     * but the dispatch class name is not.
     */
    private Object applyPatch(String sourceClassName, String dispatchClassName) {
        EfixLog.logInfoFormat("EfixApplyHelper", "apply: %s, %s.", sourceClassName, dispatchClassName);
        try {
            try {
                Class sourceClass = this.classLoader.loadClass(sourceClassName.trim());
                Field[] declaredFields = sourceClass.getDeclaredFields();
                int i = 0;
                EfixLog.logInfoFormat("EfixApplyHelper", "source cls: %s, fields size: %s.", sourceClass, Integer.valueOf(declaredFields.length));
                int length = declaredFields.length;
                Field field = null;
                // Look for the static PatchInvoker field declared directly on the source class
                while (i < length) {
                    Field candidate = declaredFields[i];
                    // Compares canonical names rather than Class objects, so the types match by
                    // name even across class loaders; the first matching field wins.
                    if (TextUtils.equals(candidate.getType().getCanonicalName(), PatchInvoker.class.getCanonicalName()) && TextUtils.equals(candidate.getDeclaringClass().getCanonicalName(), sourceClass.getCanonicalName())) {
                        EfixLog.logInfo("EfixApplyHelper", "found efixTag");
                        field = candidate;
                        break;
                    }
                    i++;
                }
                // Without such a field the dispatch class is never loaded, and the returned string
                // makes lazyApply report a failure.
                if (field == null) {
                    EfixLog.logErrorFormat("EfixApplyHelper", "not found efixTag, source cls: %s.", sourceClass);
                    reportApplyEventNoSample("not_found_efixTag", dispatchClassName, 0);
                    return String.format("%s not found efixTag", new Object[]{sourceClassName.trim()});
                }
                try {
                    // The dispatch class needs an accessible no-arg constructor. Any failure from
                    // here on, including ClassNotFoundException for the dispatch class, lands in the
                    // catch below.
                    Object dispatcher = this.classLoader.loadClass(dispatchClassName).newInstance();
                    // When the file exists, the dispatcher is only registered for
                    // getCachedDispatch. Otherwise it is written with a null target, which needs
                    // the field to be static; if it isn't, the set throws and the catch below
                    // returns a failure string.
                    if (AbConfig.isInstrumentOptFileExists()) {
                        // A dispatch object that is not a PatchInvoker throws ClassCastException
                        // here and is caught below as a set failure.
                        this.dispatchMap.put(dispatchClassName, (PatchInvoker) dispatcher);
                    } else {
                        field.setAccessible(true);
                        field.set(null, dispatcher);
                    }
                    EfixLog.logInfo("EfixApplyHelper", "set efixTag suc.");
                    return dispatcher;
                } catch (Throwable th) {
                    EfixLog.logErrorFormat("EfixApplyHelper", "set efixTag exception, %s, %s", th.getMessage(), Log.getStackTraceString(th));
                    reportApplyEventNoSample("set_efixTag_fail", dispatchClassName, 0);
                    return String.format("%s set efixTag fail: %s", new Object[]{sourceClassName.trim(), th.getMessage()});
                }
            } catch (ClassNotFoundException e) {
                EfixLog.logErrorFormat("EfixApplyHelper", "load source class failed, %s, %s", sourceClassName, e.getMessage());
                return String.format("%s ClassNotFoundException", new Object[]{sourceClassName.trim()});
            }
        } catch (Throwable th2) {
            EfixLog.logErrorFormat("EfixApplyHelper", "parse source class and dispatch class exception, %s", Log.getStackTraceString(th2));
            return String.format("%s apply fail %s", new Object[]{sourceClassName.trim(), th2.getMessage()});
        }
    }

    /**
     * Returns Boolean rather than boolean, so null (no helper installed) stays distinct from false
     * (id not patched).
     */
    public static Boolean hasPatch(int methodId) {
        ApplyHelper applyHelper = instance;
        return applyHelper != null ? Boolean.valueOf(applyHelper.methodIdBits.get(methodId)) : null;
    }

    /**
     * Each call goes through lazyApply, which loads the classes again; nothing here reuses an
     * earlier result, unlike getCachedDispatch.
     */
    public static PatchInvoker getDispatch(int methodId) {
        if (instance != null) {
            return instance.lazyApply(methodId);
        }
        return null;
    }

    public int getPatchClassCount() {
        return this.patchClassCount;
    }

    /**
     * Never loads classes. It returns null when there is no helper, when the id's bit is clear,
     * when the id has no class info, or when its dispatcher is not registered in dispatchMap.
     */
    public static PatchInvoker getCachedDispatch(int methodId) {
        ApplyHelper applyHelper = instance;
        if (applyHelper == null) {
            return null;
        }
        if (!applyHelper.methodIdBits.get(methodId)) {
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
        PatchClassInfo patchClassInfo = applyHelper.classInfoMap.get(Integer.valueOf(methodId));
        if (patchClassInfo == null) {
            return null;
        }
        patchInvoker = applyHelper.dispatchMap.get(patchClassInfo.dispatchClassName);
        if (patchInvoker == null) {
            return null;
        }
        // Example: with patchClassCount 1, the first id that resolves fills firstDispatch, and
        // later ids return it at the earlier check without reading either map.
        if (patchClassCount == 1 && applyHelper.firstDispatch == null) {
            applyHelper.firstDispatch = patchInvoker;
        }
        return patchInvoker;
    }

    /**
     * Times the whole attempt with elapsedRealtime and reports lazy_apply_suc or lazy_apply_failed
     * with the elapsed milliseconds.
     */
    private PatchInvoker lazyApply(int methodId) {
        if (!this.methodIdBits.get(methodId)) {
            return null;
        }
        long startTime = SystemClock.elapsedRealtime();
        PatchClassInfo patchClassInfo = this.classInfoMap.get(Integer.valueOf(methodId));
        if (patchClassInfo == null) {
            return null;
        }
        String patchClassName = patchClassInfo.patchClassName;
        String dispatchClassName = patchClassInfo.dispatchClassName;
        EfixLog.logInfoFormat("EfixApplyHelper", "verify ok, methodId: %s, %s, %s.", Integer.valueOf(methodId), patchClassName, dispatchClassName);
        // Empty names return null with no report and no exception, unlike a failed apply.
        if (TextUtils.isEmpty(patchClassName) || TextUtils.isEmpty(dispatchClassName)) {
            return null;
        }
        Object result = applyPatch(patchClassName, dispatchClassName);
        if (result instanceof PatchInvoker) {
            reportApplyEvent("lazy_apply_suc", dispatchClassName, SystemClock.elapsedRealtime() - startTime);
            return (PatchInvoker) result;
        }
        reportApplyEvent("lazy_apply_failed", dispatchClassName, SystemClock.elapsedRealtime() - startTime);
        // A failed apply throws with the error string unless AppBuildConfig.enabled is true and
        // AppEnv.isSupportEnabled() is false; only in that case does it return null.
        if (!AppBuildConfig.enabled || AppEnv.isSupportEnabled()) {
            throw new RuntimeException("detected efix apply failed, errMsg: " + result);
        }
        return null;
    }

    /**
     * Sends the dispatch class, page name, cost time and process uptime. An init flag in
     * PatchRunningInfo picks the route: when set, the sampled EfixUtils path with the loaded patch
     * version; otherwise EfixReporter's map path, which is also gated by its own sampling.
     */
    private void reportApplyEvent(String eventName, String dispatchClassName, long costTime) {
        Map extras = new HashMap();
        extras.put("dispatch_class", dispatchClassName);
        extras.put("page_name", EfixUtils.getPageName());
        Map longFields = new HashMap();
        longFields.put("cost_time", Long.valueOf(costTime));
        longFields.put("process_duration", Long.valueOf(EfixUtils.getProcessUptime()));
        if (PatchRunningInfo.IS_PDD_INIT) {
            EfixUtils.reportEventSampled(eventName, PatchRunningInfo.LOAD_PATCH_VERSION, extras, longFields);
        } else {
            EfixReporter.reportEventMaps(eventName, extras, longFields);
        }
    }

    /**
     * Sent regardless of sampling, with costTime as cost_time; callers here pass 0.
     */
    private void reportApplyEventNoSample(String eventName, String dispatchClassName, long costTime) {
        EfixReporter.reportEventNoSampleTagged(eventName, "dispatch_class", dispatchClassName, costTime);
    }
}
