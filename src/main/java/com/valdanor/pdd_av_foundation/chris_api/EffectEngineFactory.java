/*
 * Builds an effect engine by loading one of two implementation classes by name through reflection,
 * so neither class has to be on the compile-time path. create picks the V2 class only when the
 * caller asks for it and the AB flag read at class initialization allows it, then calls its public
 * (Context, AlgorithmService, EffectCallback) constructor. getEffectSdkVersion calls the chosen
 * class's static getEffectSdkVersion method. Both methods report reflective failures and return a
 * sentinel (null or -1) instead of throwing.
 */
package com.valdanor.pdd_av_foundation.chris_api;

import android.content.Context;

import com.valdanor.algorithm.AlgorithmService;
import com.valdanor.core.log.Logger;
import com.valdanor.effect_core_api.EffectFoundation;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EffectEngineFactory {
    private static final String TAG = "EffectEngineFactory";

    private static final String effectEngineV1ClassName = "com.valdanor.pdd_av_foundation.chris.core.EffectEngineV1";
    private static final String effectEngineV2ClassName = "com.valdanor.pdd_av_foundation.chris.core.EffectEngineV2";

    private static final String sdkVersionStaticMethodName = "getEffectSdkVersion";

    /**
     * Read once when this class initializes, defaulting to true, so later changes to the AB value
     * are not seen by create.
     */
    private static final boolean abUseNewEffectSDK = EffectFoundation.instance().getAbValue("ab_use_new_effect_sdk", true);

    public static EffectEngine create(Context context, AlgorithmService algorithm, boolean useNewEffectSdk, EffectCallback callback) {
        try {
            // V2 needs both switches on; for example useNewEffectSdk true with the flag false
            // still gives V1.
            final String className = useNewEffectSdk && abUseNewEffectSDK ? effectEngineV2ClassName : effectEngineV1ClassName;
            Class<?> clazz = Class.forName(className);
            if (clazz != null) {
                // getConstructor only finds a public constructor with exactly these three
                // parameter types; otherwise NoSuchMethodException is logged and null is returned.
                Constructor<?> constructor = clazz.getConstructor(Context.class, AlgorithmService.class, EffectCallback.class);
                if (constructor != null) {
                    return (EffectEngine) constructor.newInstance(context, algorithm, callback);
                }
            }
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, " create error", e);
        } catch (IllegalAccessException e) {
            Logger.e(TAG, " create error", e);
        } catch (InstantiationException e) {
            Logger.e(TAG, " create error", e);
        } catch (NoSuchMethodException e) {
            Logger.e(TAG, " create error", e);
        } catch (InvocationTargetException e) {
            Logger.e(TAG, " create error", e);
        }
        // Reached for every caught reflective failure, so callers must handle a null engine.
        return null;
    }

    public static int getEffectSdkVersion(boolean useNewEffectSdk) {
        try {
            // Unlike create, the class here is chosen from the argument alone.
            final String className = useNewEffectSdk ? effectEngineV2ClassName : effectEngineV1ClassName;
            Class<?> clazz = Class.forName(className);
            if (clazz != null) {
                // The method must take no arguments and be static, because invoke passes a null
                // receiver; the cast unboxes its Integer result.
                Method method = clazz.getDeclaredMethod(sdkVersionStaticMethodName);
                if (method != null) {
                    return (int) method.invoke(null);
                }
            }
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // -1 tells callers that the version could not be read.
        return -1;
    }
}
