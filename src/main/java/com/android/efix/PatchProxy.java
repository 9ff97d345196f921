/*
 * Sends instrumented method calls to patch code. Every entry point ends in invokeWithArgs, which
 * returns NO_RESULT when mode is 0. Otherwise it finds a PatchInvoker from the cache, from the
 * delayed loader in mode 4, or from ApplyHelper, and refetches it if the patch ClassLoader has
 * changed. It then calls canInvoke and, only when that returns true, invoke, passing the key
 * "::<isStatic>:<methodId>" and the arguments with the target object appended. Failures go to
 * handleException, but exceptions the patch method declares reach the caller unwrapped.
 */
package com.android.efix;

import android.app.Application;
import android.app.PddActivityThread;
import android.text.TextUtils;
import android.util.Log;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.load.AbConfig;
import com.android.efix.load.ApplyHelper;
import com.android.efix.load.DelayLoadManager;
import com.android.efix.load.EfixUtils;
import com.android.efix.storage.StorageHelper;
import com.android.efix.utils.EfixRuntimeException;
import com.android.efix.utils.EfixUserDeclareException;
import com.valdanor.core.log.Logger2;
import com.valdanor.pinduoduo.apm.crash.core.CrashReporter;
import com.valdanor.pinduoduo.env.AppEnv;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;

public class PatchProxy {

    public static final PatchResult NO_RESULT = new PatchResult(false, null);
    /**
     * 0 turns off all dispatch, 4 looks methods up through DelayLoadManager, and any other value
     * uses ApplyHelper. It starts at 0, so nothing is patched until setMode runs.
     */
    private static volatile int mode;
    private static volatile ClassLoader patchClassLoader;
    /**
     * optAbEnabled is computed once, on the first dispatch, from a flag file; optChecked is set
     * even if that check throws, which leaves optAbEnabled false.
     */
    private static volatile boolean optChecked = false;
    private static boolean optAbEnabled;
    private static volatile boolean classLoaderChanged = false; // 是否已设置过补丁 ClassLoader
    private static final Object[] EMPTY_ARGS = new Object[0];

    /**
     * Values other than 0, 2 and 4 are ignored without a log line and keep the previous mode.
     */
    public static void setMode(int mode) {
        // 仅以下模式可设置
        if (mode == 0 || mode == 4 || mode == 2) {
            PatchProxy.mode = mode;
            EfixLog.logInfoFormat("EfixPatchProxy", "setMode: %s.", mode);
        }
    }

    /**
     * classLoaderChanged never goes back to false, so after the first call every dispatch compares
     * its invoker's ClassLoader with this one to catch invokers from an earlier patch.
     */
    public static void setPatchClassLoader(ClassLoader classLoader) {
        Logger2.info("EfixPatchProxy", "set cur patch ClassLoader: %s", classLoader);
        PatchProxy.patchClassLoader = classLoader;
        PatchProxy.classLoaderChanged = true;
    }

    /**
     * Entry for methods without parameters: with EMPTY_ARGS, the invoker's argument array holds
     * only the target for instance methods and is empty for static ones.
     */
    public static PatchResult invoke(Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invokeWithArgs(EMPTY_ARGS, object, invoker, isStatic, methodId);
    }

    // Instrumented code calls the two entry points under these names as well.
    public static PatchResult proxy(Object[] args, Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invokeWithArgs(args, object, invoker, isStatic, methodId);
    }

    public static PatchResult handleWithParam(Object[] args, Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invokeWithArgs(args, object, invoker, isStatic, methodId);
    }

    public static PatchResult proxy(Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invoke(object, invoker, isStatic, methodId);
    }

    public static PatchResult proxyNoArgs(Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invoke(object, invoker, isStatic, methodId);
    }

    public static PatchResult proxyWithoutArgs(Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invoke(object, invoker, isStatic, methodId);
    }

    public static PatchResult handleWithoutParam(Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return invoke(object, invoker, isStatic, methodId);
    }

    public static PatchResult invokeWithArgs(Object[] args, Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        // 模式为 0 时不走补丁
        if (mode == 0) {
            return NO_RESULT;
        }
        // 开关打开时从缓存获取 invoker
        if (AbConfig.isInstrumentOptFileExists()) {
            // The caller's invoker is discarded here even when it is non-null; a cache miss gives
            // null, and the lookup below runs.
            invoker = ApplyHelper.getCachedDispatch(methodId);
            // object 为 null 即为静态方法
            if (object == null) {
                isStatic = true;
            } else {
                isStatic = false;
            }
        }
        // A failed lookup is logged and handled but does not end the call; invoker stays null and
        // the method returns NO_RESULT.
        if (invoker == null) {
            try {
                PatchInvoker methodInvoker;
                if (mode == 4) {
                    methodInvoker = DelayLoadManager.getInstance().findMethod(methodId);
                } else {
                    methodInvoker = ApplyHelper.getDispatch(methodId);
                }
                if (methodInvoker != null) {
                    invoker = methodInvoker;
                }
            } catch (Throwable e) {
                EfixLog.logErrorFormat("EfixPatchProxy", "proxy exception %s.", android.util.Log.getStackTraceString(e));
                handleException(e);
            }
        }
        if (invoker == null) {
            return NO_RESULT;
        }
        if (classLoaderChanged) {
            ClassLoader classLoader = invoker.getClass().getClassLoader();
            if (classLoader != null) {
                // invoker 的 ClassLoader 和当前补丁的 ClassLoader 不一样时，重新获取 invoker
                if (!classLoader.equals(patchClassLoader)) {
                    EfixLog.logInfo("EfixPatchProxy", "begin update efixTag");

                    // hasPatch has three outcomes. TRUE refetches the invoker from the new patch.
                    // FALSE means the new patch has no such method, so the original code runs.
                    // null reports an event and keeps the old invoker.
                    Boolean hasPatch = ApplyHelper.hasPatch(methodId);
                    if (hasPatch == Boolean.TRUE) {
                        invoker = ApplyHelper.getDispatch(methodId);
                        if (invoker == null) {
                            EfixUtils.reportEvent("efixTag_update_null", PatchRunningInfo.LOAD_PATCH_VERSION);
                            return NO_RESULT;
                        }
                        EfixLog.logInfo("EfixPatchProxy", "update efixTag suc");
                    } else if (hasPatch == Boolean.FALSE) {
                        EfixLog.logInfoFormat("EfixPatchProxy", "methodId %s not exist in new patch", methodId);
                        return NO_RESULT;
                    } else {
                        EfixUtils.reportEvent("judge_method_id_fail", PatchRunningInfo.LOAD_PATCH_VERSION);
                    }
                }
            } else {
                EfixUtils.reportEvent("efixTag_classloader_null", PatchRunningInfo.LOAD_PATCH_VERSION);
            }
        }
        if (!optChecked) {
            try {
                EfixLog.logInfo("EfixPatchProxy", "init opt ab");
                optAbEnabled = isCatchOptEnabled();
                EfixLog.logInfo("EfixPatchProxy", "opt ab: " + optAbEnabled);
            } catch (Throwable ignored) {
            }
            optChecked = true;
        }
        // Both branches run the same canInvoke-then-invoke sequence and differ only in what they
        // catch. With the opt flag, only reflection, linkage and verification errors are handled,
        // so any other exception from the patch reaches the caller. Without it, every Throwable is
        // handled and NO_RESULT is returned.
        PatchInvoker finalInvoker = invoker;
        if (optAbEnabled) {
            try {
                if (!tryInvokePatch(args, object, finalInvoker, isStatic, methodId)) {
                    return NO_RESULT;
                } else {
                    return new PatchResult(true, invokePatch(args, object, finalInvoker, isStatic, methodId, null, null));
                }
            } catch (EfixUserDeclareException e) {
                EfixLog.logInfo("EfixPatchProxy", "catch user declare exception " + e.target.getMessage());
                // Exceptions the patched method declares are rethrown unwrapped, so callers see
                // the same type as from the original code (which need not declare Throwable).
                throw PatchProxy.<RuntimeException>rethrow(e.target);
            } catch (EfixRuntimeException e) {
                EfixLog.logInfo("EfixPatchProxy", "InvokeUtils reflect exception: " + e.getMessage());
                handleException(e);
            } catch (IllegalAccessError | NoSuchFieldError | NoSuchMethodError e) {
                EfixLog.logInfo("EfixPatchProxy", "patch dex error: " + e.getMessage());
                handleException(e);
            } catch (VerifyError | NoClassDefFoundError e) {
                EfixLog.logInfo("EfixPatchProxy", "patch dex error: " + e.getMessage());
                handleException(e);
            }
            return NO_RESULT;
        } else {
            try {
                if (!tryInvokePatch(args, object, finalInvoker, isStatic, methodId)) {
                    return NO_RESULT;
                } else {
                    return new PatchResult(true, invokePatch(args, object, finalInvoker, isStatic, methodId, null, null));
                }
            } catch (EfixUserDeclareException e) {
                EfixLog.logInfo("EfixPatchProxy", "catch user declare exception " + e.target.getMessage());
                throw PatchProxy.<RuntimeException>rethrow(e.target);
            } catch (Throwable e) {
                handleException(e);
                return NO_RESULT;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * A failure inside canInvoke is handled and treated as false, so the original method body
     * runs.
     */
    public static boolean tryInvokePatch(Object[] args, Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        if (invoker != null) {
            String executorKey = buildMethodKey(isStatic, methodId);
            if (TextUtils.isEmpty(executorKey)) {
                return false;
            }
            Object[] invokerArgs = buildArgs(args, object, isStatic);
            try {
                return invoker.canInvoke(executorKey, invokerArgs);
            } catch (Throwable e) {
                handleException(e);
                return false;
            }
        }
        return false;
    }

    /**
     * Unlike tryInvokePatch, this does not catch exceptions from invoke; they reach
     * invokeWithArgs, which decides whether to handle or rethrow them.
     */
    public static Object invokePatch(Object[] args, Object object, PatchInvoker invoker, boolean isStatic, int methodId, Class[] argsClassType, Class retClassType) throws EfixUserDeclareException {
        if (invoker != null) {
            String executorKey = buildMethodKey(isStatic, methodId);
            if (TextUtils.isEmpty(executorKey)) {
                return null;
            }
            return invoker.invoke(executorKey, buildArgs(args, object, isStatic));
        }
        return null;
    }

    /**
     * For instance methods the target object goes after the parameters, e.g. args [a, b] with
     * target t gives [a, b, t]; static calls get a copy of args. Null args gives null, and then
     * the target is not passed either.
     */
    private static Object[] buildArgs(Object[] args, Object object, boolean isStatic) {
        if (args == null) {
            return null;
        }
        int length = args.length;
        Object[] invokerArgs;
        if (isStatic) {
            invokerArgs = new Object[length];
        } else {
            invokerArgs = new Object[length + 1];
        }
        // build method args
        int i = 0;
        for (; i < length; i++) {
            invokerArgs[i] = args[i];
        }
        // append object
        if (!isStatic) {
            invokerArgs[i] = object;
        }
        return invokerArgs;
    }

    /**
     * Builds the key the invoker receives as its method signature, e.g. an instance method with id
     * 42 gives "::false:42".
     */
    private static String buildMethodKey(boolean isStatic, int methodId) {
        String methodKey = "";
        try {
            methodKey = "::" + isStatic + ":" + methodId;
        } catch (Exception ignore) {
        }
        return methodKey;
    }

    /**
     * Logs the failure and reports it to the crash reporter only when report_patch_exception_flag
     * exists in the efix directory. It then throws the failure, wrapped in EfixRuntimeException,
     * from an IO-pool task instead of on the calling thread.
     */
    public static void handleException(final Throwable throwable) {
        try {
            EfixLog.logErrorFormat("EfixPatchProxy", "handleException %s.", Log.getStackTraceString(throwable));
            final Application application = PddActivityThread.getApplication();
            File reportFlag = new File(new StorageHelper(application).getEfixDir(), "report_patch_exception_flag");
            boolean isOpenCrashReport = reportFlag.exists();
            if (isOpenCrashReport) {
                CrashReporter.getInstance().report(throwable);
            }
        } catch (Throwable e) {
            EfixLog.logErrorFormat("EfixPatchProxy", "handleException exception %s.", android.util.Log.getStackTraceString(e));
        }
        // When AppBuildConfig.enabled is set and AppEnv.isSupportEnabled is false, the method
        // returns here and skips both the cause log and the rethrow task.
        if (AppBuildConfig.enabled) {
            if (!AppEnv.isSupportEnabled()) {
                return;
            }
        }
        if (throwable.getCause() != null) {
            Logger2.info("EfixPatchProxy", throwable.getCause());
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.Upgrade, "PatchProxy#handleException", new Runnable() {
            @Override
            public void run() {
                throw new EfixRuntimeException(throwable);
            }
        });
    }

    /**
     * Only whether the marker file exists matters; because of optChecked it is read once per
     * process.
     */
    private static boolean isCatchOptEnabled() {
        Application application = PddActivityThread.getApplication();
        File optFlag = new File(new StorageHelper(application).getEfixDir(), "efix_patch_catch_exception_opt_73600");
        boolean exists = optFlag.exists();
        EfixLog.logInfo("EfixPatchProxy", "file exist: " + exists);
        return exists;
    }
}
