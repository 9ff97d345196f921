package com.android.efix;

/**
 * Short name of PatchProxy in some instrumented code.
 */
public class h {

    public static i a(Object[] args, Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return PatchProxy.invokeWithArgs(args, object, invoker, isStatic, methodId);
    }

    public static i a(Object object, PatchInvoker invoker, boolean isStatic, int methodId) {
        return PatchProxy.invoke(object, invoker, isStatic, methodId);
    }
}
