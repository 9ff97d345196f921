package com.android.efix;

import java.util.BitSet;
import java.util.Map;

/**
 * Implemented by com.epatch.EfixInfo inside a patch jar. ApplyHelper calls init() first and then
 * reads which method ids the patch replaces and which classes serve them.
 */
public interface IEfixInfo {

    void init();

    /**
     * @return bit i is set when method id i is patched
     */
    BitSet getMethodIdBitSet();

    /**
     * @return method id to the source class holding the PatchInvoker field and its dispatch class
     */
    Map<Integer, PatchClassInfo> getClassInfoMap();

    int getPatchClassCount();
}
