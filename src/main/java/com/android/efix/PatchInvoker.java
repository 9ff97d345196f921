package com.android.efix;

/**
 * Both methods receive the key built by PatchProxy, e.g. isStatic false and methodId 12 give
 * "::false:12".
 */
public interface PatchInvoker {

    /**
     * 判断是否可执行
     *
     * @param methodSig 方法签名
     * @param args      参数，非静态方法时最后一个为目标对象
     * @return 是否可执行
     */
    boolean canInvoke(String methodSig, Object[] args);

    /**
     * 执行补丁方法
     *
     * @param methodSig 方法签名
     * @param args      参数，非静态方法时最后一个为目标对象
     * @return 执行结果
     */
    Object invoke(String methodSig, Object[] args);
}
